/*
 * Keeps the task pool's selection rules in one lazily created singleton, with all its state held
 * in AppContext.storage under the keys "currentTask", "currentDate" and "taskControl", and in
 * lists read and written through TaskPoolManager. Tasks move through the states INACTIVITY,
 * ACTIVITY, RUNNING, CLOSE and COMPLETED. A closed task can reopen on its next branch (BRANCH1 to
 * BRANCH2 to BRANCH3) once that branch's start time has passed, or be revived on BRANCH1 after its
 * relive interval. The display paths compare the stored "currentDate" with today's date value: on
 * the same day they reuse the current list, and on a new day they refresh the pool, select the
 * daily tasks up to TaskControl's daily maximum and stamp today's date. The result is then
 * rendered as JSON for the web page or picked at random for a dialog.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galrotix.sdk.task.ui.TaskShowMsg;
import com.galrotix.sdk.task.ui.WebActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields of its own, so every method works only on the lists it is given or on
 * what TaskPoolManager and AppContext.storage return.
 */
public class TaskCache {
   private static TaskCache instance;
   private TaskCache() {}
   /**
    * Creates the instance on the first call and returns the same one afterwards; the methods below
    * also reach each other through this accessor rather than through this.
    */
   public static TaskCache getInstance() {
      if (instance == null) {
         instance = new TaskCache();
      }
      return instance;
   }

   /**
    * Open tasks go into the array first, in input order, followed by closed and completed tasks in
    * input order. For example, A (ACTIVITY), B (CLOSE), C (RUNNING) gives list [A, C, B] and
    * tracked ids "A,C". Null tasks are skipped. On a JSONException the object is returned as built
    * so far, which can lack the "list" key.
    */
   public JSONObject buildTaskListJson(WebActivity webActivity, List<TaskInfo> allTasks) {
      JSONObject result = new JSONObject();
      JSONArray taskArray = new JSONArray();

      try {
         // Holds the comma-joined ids of the open tasks only; these are the ids reported as shown.
         String taskIds = "";
         // closed and completed tasks are appended after the open ones
         List<TaskInfo> taskBeans = new ArrayList<>();
         // nullToEmpty lets a null input behave like an empty list, which yields {"list": []} with
         // no tracking call.
         for (TaskInfo task : FileUtils.nullToEmpty(allTasks)) {
            if (task == null) continue;
            TaskInfo.TaskState taskStatus = task.getTaskState();
            if (TaskInfo.TaskState.CLOSE.equals(taskStatus) || TaskInfo.TaskState.COMPLETED.equals(taskStatus)) {
               taskBeans.add(task);
               continue;
            }

            if (TextUtils.isEmpty(taskIds)) {
               taskIds = task.getId();
            } else {
               taskIds = taskIds + "," + task.getId();
            }
            taskArray.put(task.getTaskJson());
         }

         if (taskBeans != null && taskBeans.size() > 0) {
            for (TaskInfo task : taskBeans) {
               if (task == null) continue;
               taskArray.put(task.getTaskJson());
            }
         }

         // The joined ids are split back into an array for the tracking call. The activity is
         // dereferenced only here, so it is used only when at least one open task exists.
         if (!TextUtils.isEmpty(taskIds)) {
            String[] taskIdArr = taskIds.split(",");
            AdLog.info("TaskPoolManager taskListShow enterType:" + webActivity.getEnterType() + " taskId:" + taskIds);
            TaskUtils.trackTaskListShow(webActivity, taskIdArr);
         }

         result.putOpt("list", taskArray);
      } catch (JSONException e) {
         AdLog.error(e);
      }

      return result;
   }

   /**
    * Counts the tasks in the current task list whose content type equals taskType, or all of them
    * for "allTask". Any exception, including a failed load, gives 0.
    */
   public int countTasksByType(String taskType) {
      int taskCount = 0;
      try {
         List<TaskInfo> tasks = TaskPoolManager.loadCurrentTaskList();
         List<TaskInfo> filtered = TaskCache.getInstance().filterTasksByType(tasks, taskType);
         if (filtered != null) {
            taskCount = filtered.size();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return taskCount;
   }

   /**
    * Matching needs a non-null content bean with a non-empty tasktype equal to taskType, so
    * untyped tasks never pass. A null or empty input yields a new empty list. "allTask" returns
    * the input list instance itself, so callers that mutate the result also mutate the input.
    */
   public List<TaskInfo> filterTasksByType(List<TaskInfo> allTasks, String taskType) {
      List<TaskInfo> filtered = new ArrayList<>();
      try {
         if (allTasks == null || allTasks.size() <= 0) {
            return filtered;
         }
         if ("allTask".equals(taskType)) {
            return allTasks;
         }
         for (TaskInfo task : allTasks) {
            if (task == null) continue;
            TaskOffer contentBean = task.getTaskContentBean();
            if (contentBean == null) continue;
            String tasktype = contentBean.getTasktype();
            if (TextUtils.isEmpty(tasktype)) continue;
            if (tasktype.equals(taskType)) {
               filtered.add(task);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return filtered;
   }

   /**
    * Always returns the argument unchanged. Its only effect is to pass the current task list to
    * TaskPoolManager.updateTaskPool, and only when storage exists, the argument is non-empty, the
    * current list is non-empty and a positive "currentDate" has been stored.
    */
   public List<TaskInfo> refreshTasksByDate(List<TaskInfo> taskBeans) {
      try {
         if (AppContext.storage != null && taskBeans != null && taskBeans.size() > 0) {
            List<TaskInfo> currentTaskList = TaskPoolManager.loadCurrentTasks();
            if (currentTaskList != null && currentTaskList.size() > 0) {
               long lastUpdateDate = AppContext.storage.getLong("currentDate");
               if (lastUpdateDate > 0) {
                  TaskPoolManager.updateTaskPool(currentTaskList);
               }
            }
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return taskBeans;
   }

    /**
     * Revives tasks in place and returns the same list. A task qualifies only when it is closed on
     * the branch that is also its last, its name differs from its id, its relive interval is
     * positive, it has revives left and the interval has elapsed since closing. Example: interval
     * 3600 s, closed 7200 s ago, count 0 of 2 gives count 1, ACTIVITY on BRANCH1, persisted.
     */
    public List<TaskInfo> reLiveTasks(List<TaskInfo> tasks) {
        if (tasks == null || tasks.size() <= 0) {
            return tasks;
        }
        AdLog.info("TaskPoolManager reLiveTask");
        for (TaskInfo task : tasks) {
            if (task == null) continue;
            TaskInfo.BranchType nowBranch = task.getNowTaskBranch();
            TaskInfo.BranchType lastBranch = task.getLastBranch();
            TaskInfo.TaskState curState = task.getTaskState();
            TaskInfo.TaskState targetState = TaskInfo.TaskState.CLOSE;
            if (!nowBranch.equals(lastBranch) || !curState.equals(targetState)) {
                continue;
            }
            String keyWord = task.getName();
            // A task whose name equals its id is never revived.
            if (!TextUtils.isEmpty(keyWord) && keyWord.equals(task.getId())) {
                continue;
            }
            int reliveTimes = task.getReliveTimes();
            int reliveCount = task.getReLiveCount();
            int interval = task.getReliveInterval();
            if (interval > 0) {
                long taskClosedTime = task.getTaskCloseTime();
                long nowTime = System.currentTimeMillis();
                // Converts elapsed milliseconds to whole seconds, truncated toward zero, to
                // compare with the interval.
                int differSec = (int) ((nowTime - taskClosedTime) / 1000);
                if (reliveCount < reliveTimes && differSec >= interval) {
                    reliveCount++;
                    task.setReLiveCount(reliveCount);
                    task.setTaskState(TaskInfo.TaskState.ACTIVITY);
                    task.setNowTaskBranch(TaskInfo.BranchType.BRANCH1);
                    TaskPoolManager.updateTaskState(task);
                    AdLog.info("TaskPoolManager reLive task wasReLiveCount: " + reliveCount + " reLiveTime:" + reliveTimes + " differTime:" + differSec + " intervalTime:" + interval + " times, taskId: " + task.getId());
                }
            }

        }
        return tasks;
    }

    /**
     * Applies the same revive rules as reLiveTasks to one task, mutating and returning the same
     * object; a task that doesn't qualify comes back unchanged.
     */
    public TaskInfo reLiveTask(TaskInfo task) {
        if (task == null) {
            return task;
        }
        AdLog.info("TaskPoolManager reLiveTask");
        TaskInfo.BranchType nowBranch = task.getNowTaskBranch();
        TaskInfo.BranchType lastBranch = task.getLastBranch();
        TaskInfo.TaskState curState = task.getTaskState();
        TaskInfo.TaskState targetState = TaskInfo.TaskState.CLOSE;
        if (!nowBranch.equals(lastBranch) || !curState.equals(targetState)) {
            return task;
        }
        String keyWord = task.getName();
        if (!TextUtils.isEmpty(keyWord) && keyWord.equals(task.getId())) {
            return task;
        }
        int reliveTimes = task.getReliveTimes();
        int reliveCount = task.getReLiveCount();
        int interval = task.getReliveInterval();
        if (interval > 0) {
            long taskClosedTime = task.getTaskCloseTime();
            long nowTime = System.currentTimeMillis();
            int differSec = (int) ((nowTime - taskClosedTime) / 1000);
            if (reliveCount < reliveTimes && differSec >= interval) {
                reliveCount++;
                task.setReLiveCount(reliveCount);
                task.setTaskState(TaskInfo.TaskState.ACTIVITY);
                task.setNowTaskBranch(TaskInfo.BranchType.BRANCH1);
                TaskPoolManager.updateTaskState(task);
                AdLog.info("TaskPoolManager reLive task: " + reliveCount + " times, taskId: " + task.getId());
            }
        }
        return task;
    }

   /**
    * Looks for a task with the same id in the list stored under key, removes it and appends
    * currentTask at the end, then stores the list. Nothing is written when there is no match or
    * the stored list is empty. Exceptions, such as a stored value that isn't a list, are printed
    * and ignored.
    */
   public void replaceCurrentTask(TaskInfo currentTask, String key) {
      if (currentTask == null || TextUtils.isEmpty(key)){
         return;
      }

      try {
         List<TaskInfo> taskBeans = (List<TaskInfo>) AppContext.storage.get(key);
         // A copy: callers may be iterating the stored list while one of its tasks is replaced.
         if (taskBeans != null) taskBeans = new ArrayList<>(taskBeans);
         if (taskBeans != null && taskBeans.size() > 0) {
            String currentId = currentTask.getId();
            Iterator<TaskInfo> iterator = taskBeans.iterator();
            while (iterator.hasNext()) {
               String taskId = iterator.next().getId();
               // With an empty id nothing can match, so the loop runs through every element and
               // returns without storing.
               if (TextUtils.isEmpty(currentId)) continue;
               if (currentId.equals(taskId)) {
                  iterator.remove();
                  // Adding to the list after iterator.remove is a structural change, and the
                  // method returns straight away so the iterator is never advanced again.
                  taskBeans.add(currentTask);
                  AppContext.storage.put(key, taskBeans);
                  return;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   /**
    * Rebuilds the new-task list, swapping each task whose id appears in updateTaskList for the
    * copy of that id found in the current task list. Positions are kept, but null entries from the
    * loaded list are dropped. The save happens only when both lists are non-empty; on an exception
    * nothing is saved.
    */
   public void updateTaskPool(List<TaskInfo> updateTaskList) {
      try {
         List<TaskInfo> taskBeans = TaskPoolManager.loadNewTasks();
         if (updateTaskList != null && updateTaskList.size() > 0 && taskBeans != null && taskBeans.size() > 0) {
            List<TaskInfo> newTaskBeans = new ArrayList<>();
            List<String> updateTaskIds = TaskCache.getInstance().collectTaskIds(updateTaskList);
            for (TaskInfo task : taskBeans) {
               if (task != null) {
                  String currentTaskId = task.getId();
                  if (updateTaskIds.contains(currentTaskId)) {
                     TaskInfo currentTask = TaskCache.getInstance().findStoredTaskById(currentTaskId);
                     newTaskBeans.add(currentTask);
                  } else {
                     newTaskBeans.add(task);
                  }
               }
            }
            TaskPoolManager.saveNewTasks(newTaskBeans);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Merges by id. Remote tasks unknown locally are added. A remote task known locally replaces
    * the local one only if its save time is later or, failing that, its version is higher. All
    * local tasks not replaced are appended afterwards in local order. Example: local {A v1, B},
    * remote {A v2, C} with equal save times gives [A(remote), C, B]. An empty side returns the
    * other list instance as is.
    */
   public List<TaskInfo> mergeTaskLists(List<TaskInfo> remoteTasks, List<TaskInfo> localTasks) {
      List<TaskInfo> mergedTasks = new ArrayList<>();
      try {
         if (localTasks == null || localTasks.size() <= 0) {
            return remoteTasks;
         } else if (remoteTasks == null || remoteTasks.size() <= 0) {
            return localTasks;
         } else {
            AdLog.info("TaskPoolManager filterCommonTask");
            // Starts with every local id still pending; an id is removed only when its remote copy
            // wins, so any local task that loses nothing is appended below.
            List<String> undealtTaskIds = collectTaskIds(localTasks);
            for (TaskInfo remoteTask : remoteTasks) {
               // Remote entries are dereferenced without a null check; a null one throws, and the
               // catch returns whatever was merged up to that point.
               String dataId = remoteTask.getId();
               if (undealtTaskIds.contains(dataId)) {
                  TaskInfo localTask = findTaskById(localTasks, dataId);
                  boolean newerSave = isSaveTimeNewer(remoteTask, localTask);
                  if (newerSave) {
                     AdLog.info("TaskPoolManager new task save time update task id:" + dataId);
                     mergedTasks.add(remoteTask);
                     // Removes the first occurrence of the id only, so if the local list contains
                     // the same id twice, the second stays pending and the local copy is appended
                     // too.
                     undealtTaskIds.remove(dataId);
                  } else {
                     boolean newerVersion = isNewerVersion(remoteTask, localTask);
                     if (newerVersion) {
                        AdLog.info("TaskPoolManager new task version update task id:" + dataId);
                        mergedTasks.add(remoteTask);
                        undealtTaskIds.remove(dataId);
                     }
                  }
               } else {
                  mergedTasks.add(remoteTask);
               }
            }
            // Logs the id of each task that came from the remote side, including ones that had no
            // local counterpart.
            for (TaskInfo task : mergedTasks) {
               AdLog.info("TaskPoolManager 版本更新的数据id：" + task.getId());
            }

            // For each id still pending, the first local task with that id is added, so duplicates
            // of one id add the same object more than once.
            if (undealtTaskIds != null && undealtTaskIds.size() > 0) {
               for (String undealtId : undealtTaskIds) {
                  AdLog.info("TaskPoolManager 本地缓存的任务id：" + undealtId);
                  TaskInfo undealtTask = findTaskById(localTasks, undealtId);
                  if (undealtTask != null) {
                     mergedTasks.add(undealtTask);
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return mergedTasks;
   }

   /**
    * Strictly greater: equal versions keep the local task.
    */
   private boolean isNewerVersion(TaskInfo remoteTask, TaskInfo localTask) {
      int localVersion = localTask.getVersion();
      int remoteVersion = remoteTask.getVersion();
      return remoteVersion > localVersion;
   }

   /**
    * Returns the first task in list order whose non-empty id equals dataId. A null list, no match
    * or a null dataId all give null.
    */
   public TaskInfo findTaskById(List<TaskInfo> remoteTasks, String dataId) {
      if (remoteTasks != null && remoteTasks.size() > 0) {
         for (TaskInfo remoteTask : remoteTasks) {
            if (remoteTask != null) {
               String taskId = remoteTask.getId();
               if (TextUtils.isEmpty(taskId)) continue;
               if (taskId.equals(dataId)) return remoteTask;
            }
         }
      }
      return null;
   }

   /**
    * Keeps list order and duplicates, and leaves out null tasks and tasks with empty ids.
    */
   public List<String> collectTaskIds(List<TaskInfo> taskList) {
      List<String> taskIds = new ArrayList<>();
      if (taskList != null && taskList.size() > 0) {
         for (TaskInfo task : taskList) {
            if (task != null && !TextUtils.isEmpty(task.getId())) {
               taskIds.add(task.getId());
            }
         }
      }
      return taskIds;
   }

   /**
    * Strictly greater: equal save times fall through to the version comparison in mergeTaskLists.
    */
   private boolean isSaveTimeNewer(TaskInfo remoteTask, TaskInfo localTask) {
      long localSaveTime = localTask.getTaskSaveTime();
      long remoteSaveTime = remoteTask.getTaskSaveTime();
      return remoteSaveTime > localSaveTime;
   }

   /**
    * Classifies the new-task list by state. ACTIVITY, RUNNING and COMPLETED tasks are kept.
    * INACTIVITY tasks whose templates are present become ACTIVITY and are persisted. CLOSE tasks
    * are kept only if activateNextBranch reopens them. A non-empty result is returned. When
    * nothing qualifies, reLiveTasks still runs and persists any revives, but the method returns
    * null, as it also does for an empty pool or an exception.
    */
   public List<TaskInfo> getActiveTasks() {
      List<TaskInfo> activeTasks = null;
      try {
         List<TaskInfo> taskBeans = TaskPoolManager.loadNewTasks();
         if (taskBeans != null && taskBeans.size() > 0) {
            activeTasks = new ArrayList<>();
            for (TaskInfo task : taskBeans) {
               // Each branch of this chain reads the state afresh. A task promoted from INACTIVITY
               // is therefore counted once, in its own branch.
               if (TaskInfo.TaskState.ACTIVITY.equals(task.getTaskState())) {
                  activeTasks.add(task);
               } else if (TaskInfo.TaskState.INACTIVITY.equals(task.getTaskState())) {
                  boolean isDownloaded = TaskCache.getInstance().hasValidBranchTemplates(task);
                  if (isDownloaded) {
                     task.setTaskState(TaskInfo.TaskState.ACTIVITY);
                     TaskPoolManager.updateTaskState(task);
                     activeTasks.add(task);
                  }
               } else if (TaskInfo.TaskState.RUNNING.equals(task.getTaskState())) {
                  activeTasks.add(task);
               } else if (TaskInfo.TaskState.CLOSE.equals(task.getTaskState())) {
                  TaskInfo closedTask = TaskCache.getInstance().activateNextBranch(task);
                  TaskInfo.TaskState taskState = closedTask.getTaskState();
                  if (TaskInfo.TaskState.ACTIVITY.equals(taskState)) {
                     activeTasks.add(closedTask);
                  }
               } else if (TaskInfo.TaskState.COMPLETED.equals(task.getTaskState())) {
                  activeTasks.add(task);
               }
            }

            if (activeTasks.size() > 0) {
               return activeTasks;
            }

            List<TaskInfo> reLiveTasks = TaskCache.getInstance().reLiveTasks(taskBeans);
            if (reLiveTasks != null && reLiveTasks.size() > 0) {
               for (TaskInfo liveTask : reLiveTasks) {
                  if (TaskInfo.TaskState.ACTIVITY.equals(liveTask.getTaskState())) {
                     activeTasks.add(liveTask);
                  }
               }
            }
            return null;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Same classification, promotion, branch activation and revive steps as getActiveTasks, applied
    * to the given list instead of the loaded new-task list, with the same return values.
    */
   public List<TaskInfo> filterActiveTasks(List<TaskInfo> allTasks){
      List<TaskInfo> activeTasks = null;
      try {
         if (allTasks != null && allTasks.size() > 0) {
            activeTasks = new ArrayList<>();
            for (TaskInfo task : allTasks) {
               if (TaskInfo.TaskState.ACTIVITY.equals(task.getTaskState())) {
                  activeTasks.add(task);
               } else if (TaskInfo.TaskState.INACTIVITY.equals(task.getTaskState())) {
                  boolean isDownloaded = TaskCache.getInstance().hasValidBranchTemplates(task);
                  if (isDownloaded) {
                     task.setTaskState(TaskInfo.TaskState.ACTIVITY);
                     TaskPoolManager.updateTaskState(task);
                     activeTasks.add(task);
                  }
               } else if (TaskInfo.TaskState.RUNNING.equals(task.getTaskState())) {
                  activeTasks.add(task);
               } else if (TaskInfo.TaskState.CLOSE.equals(task.getTaskState())) {
                  TaskInfo closedTask = TaskCache.getInstance().activateNextBranch(task);
                  TaskInfo.TaskState taskState = closedTask.getTaskState();
                  if (TaskInfo.TaskState.ACTIVITY.equals(taskState)) {
                     activeTasks.add(closedTask);
                  }
               } else if (TaskInfo.TaskState.COMPLETED.equals(task.getTaskState())) {
                  activeTasks.add(task);
               }
            }

            if (activeTasks.size() > 0) {
               return activeTasks;
            }

            List<TaskInfo> reLiveTasks = TaskCache.getInstance().reLiveTasks(allTasks);
            if (reLiveTasks != null && reLiveTasks.size() > 0) {
               for (TaskInfo liveTask : reLiveTasks) {
                  if (TaskInfo.TaskState.ACTIVITY.equals(liveTask.getTaskState())) {
                     activeTasks.add(liveTask);
                  }
               }
            }
            return null;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Returns false until TaskFilterManager reports the delay has passed. With a non-empty stored
    * "currentTask" list it returns true without looking at any task. Otherwise it checks the
    * new-task list in three passes and returns true as soon as one pass finds a task of the
    * requested type. An exception returns whatever canShow had reached.
    */
   public boolean canShowTaskOfType(int taskType) {
      boolean canShow = false;
      boolean result = true;
      try {
         boolean timeValid = TaskFilterManager.getInstance().isDelayPassed();
         if (!timeValid) {
            result = false;
         } else {
            String taskTypeName = TaskManager.getInstance().getTaskTypeName(taskType);
            List<TaskInfo> currentTasks = (List<TaskInfo>) AppContext.storage.get("currentTask");
            // with a current task list already stored, the result stays true
            if (currentTasks == null || currentTasks.size() <= 0) {
               List<TaskInfo> taskBeans = TaskPoolManager.loadNewTasks();
               if (taskBeans != null && taskBeans.size() > 0) {
                  for (TaskInfo task : taskBeans) {
                     if (TaskInfo.TaskState.ACTIVITY.equals(task.getTaskState())) {
                        // Pass one: the first ACTIVITY or RUNNING task of the type decides.
                        boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
                        if (isTask) {
                           canShow = true;
                           break;
                        }
                     } else if (TaskInfo.TaskState.RUNNING.equals(task.getTaskState())) {
                        boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
                        if (isTask) {
                           canShow = true;
                           break;
                        }
                     }
                  }

                  if (!canShow) {
                     for (TaskInfo task : taskBeans) {
                        // Pass two promotes and persists each INACTIVITY task with its templates
                        // present, whatever its type, until one of the requested type is found.
                        if (TaskInfo.TaskState.INACTIVITY.equals(task.getTaskState())) {
                           boolean isDownloaded = TaskCache.getInstance().hasValidBranchTemplates(task);
                           if (isDownloaded) {
                              task.setTaskState(TaskInfo.TaskState.ACTIVITY);
                              TaskPoolManager.updateTaskState(task);
                              boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
                              if (isTask) {
                                 canShow = true;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  if (!canShow) {
                     // Pass three revives eligible closed tasks, persisting them, and reports true
                     // for the first revived task of the type.
                     List<TaskInfo> reLiveTasks = TaskCache.getInstance().reLiveTasks(taskBeans);
                     if (reLiveTasks != null && reLiveTasks.size() > 0) {
                        for (TaskInfo task : reLiveTasks) {
                           if (TaskInfo.TaskState.ACTIVITY.equals(task.getTaskState())) {
                              boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
                              if (isTask) {
                                 return true;
                              }
                           }
                        }
                     }
                  }
                  return canShow;
               }
               // Reached only when there is no current list and the new-task list is empty.
               result = false;
            }
         }
      } catch (Exception e) {
         result = canShow;
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Both gates must pass first: the display delay and the presence of the default template. The
    * type name comes from taskTypeStr when that is non-empty, otherwise from the numeric taskType.
    * Current tasks are checked first. If none match, the method checks the new-task list when
    * there is no current list or when the stored date differs from today, after refreshing the
    * pool in the latter case.
    */
   public boolean hasTaskData(int taskType, String taskTypeStr, boolean isShowTaskList) {
      boolean hasTask = false;
      try {
         AdLog.info("TaskPoolManager hasTaskData taskType:" + taskType + " isShowTaskList:" + isShowTaskList);
         boolean timeValid = TaskFilterManager.getInstance().isDelayPassed();
         if(!timeValid) return hasTask;
         boolean defaultTemplateExist = FileUtils.isDefaultTemplateExist(null, false);
         if (!defaultTemplateExist) {
            AdLog.info("TaskPoolManager default template not exist");
            return hasTask;
         }
         String taskTypeName = taskTypeStr;
         if (TextUtils.isEmpty(taskTypeName)) {
            taskTypeName = TaskManager.getInstance().getTaskTypeName(taskType);
         }

         List<TaskInfo> currentTasks = (List<TaskInfo>) AppContext.storage.get("currentTask");
         if (currentTasks != null && currentTasks.size() > 0) {
            List<TaskInfo> allTask = TaskCache.getInstance().filterTasksByType(currentTasks, taskTypeName);
            if (allTask != null && allTask.size() > 0) {
               // Both branches make the same hasMatchingTask call; isShowTaskList only matters in
               // the same-day branch below.
               if (isShowTaskList) {
                  hasTask = hasMatchingTask(allTask, taskTypeName);
               } else {
                  hasTask = hasMatchingTask(allTask, taskTypeName);
               }
            } else {
               // A current list with no task of this type ends the check with false, without
               // falling back to the new-task list.
               return false;
            }
         }

         if (!hasTask) {
            if (currentTasks != null && currentTasks.size() > 0) {
               long lastUpdateDate = AppContext.storage.getLong("currentDate");
               long date = FileUtils.getTimeValue(Constants.TimeField.DATE);
               // A different stored date means the daily list is stale, so the pool is refreshed
               // from the current tasks before the new-task list is checked.
               if (lastUpdateDate != date) {
                  TaskPoolManager.updateTaskPool(currentTasks);
                  hasTask = checkTaskAvailable(isShowTaskList, taskTypeName);
               } else if (isShowTaskList) {
                  hasTask = true;
               }
            } else {
               hasTask = checkTaskAvailable(isShowTaskList, taskTypeName);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return hasTask;
   }

   /**
    * Prefers the current task list and falls back to the new-task list when that is empty. The
    * location match itself is decided by TaskFilterManager.matchesShowLocation. An empty location
    * gives false without loading anything.
    */
   public boolean hasTaskAt(String location, String taskType) {
      boolean hasTask = false;
      if (!TextUtils.isEmpty(location)) {
         List<TaskInfo> taskBeans = TaskPoolManager.loadCurrentTaskList();
         if (taskBeans != null && taskBeans.size() > 0) {
            hasTask = TaskFilterManager.getInstance().matchesShowLocation(taskBeans, location, taskType);
         } else {
            List<TaskInfo> allTask = TaskPoolManager.loadNewTasks();
            hasTask = TaskFilterManager.getInstance().matchesShowLocation(allTask, location, taskType);
         }
      }
      return hasTask;
   }

   /**
    * Uses the same current-then-new list fallback as hasTaskAt, but returns
    * TaskFilterManager.isShowLocationNone for the chosen list.
    */
   public boolean hasTaskOfType( String taskType) {
      boolean hasTask = false;
      List<TaskInfo> taskBeans = TaskPoolManager.loadCurrentTaskList();
      if (taskBeans != null && taskBeans.size() > 0) {
         hasTask = TaskFilterManager.getInstance().isShowLocationNone(taskBeans, taskType);
      } else {
         List<TaskInfo> allTask = TaskPoolManager.loadNewTasks();
         hasTask = TaskFilterManager.getInstance().isShowLocationNone(allTask, taskType);
      }

      return hasTask;
   }

   /**
    * Filters the new-task list by type and applies hasMatchingTask. An empty result gives false,
    * and a NullPointerException along the way is printed and also gives false.
    */
   private boolean checkTaskAvailable(boolean isShowTaskList, String taskTypeName) {
      boolean hasTask = false;
      try {
         List<TaskInfo> allTask = TaskPoolManager.loadNewTasks();
         List<TaskInfo> taskBeans = TaskCache.getInstance().filterTasksByType(allTask, taskTypeName);
         if (taskBeans != null && taskBeans.size() > 0) {
            if (isShowTaskList) {
               hasTask = hasMatchingTask(taskBeans, taskTypeName);
            } else {
               hasTask = hasMatchingTask(taskBeans, taskTypeName);
            }
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return hasTask;
   }

   /**
    * Runs three passes over a non-null list, each with side effects that persist. First, an
    * ACTIVITY or RUNNING task of the type. Second, INACTIVITY tasks with templates are promoted to
    * ACTIVITY. Third, eligible closed tasks are revived or moved to their next branch. The first
    * pass that finds a task of the type ends the search.
    */
   private boolean hasMatchingTask(List<TaskInfo> allTask, String taskTypeName) {
      boolean hasTask = false;
      for (TaskInfo task : allTask) {
         if (TaskInfo.TaskState.ACTIVITY.equals(task.getTaskState())) {
            boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
            if (isTask) {
               hasTask = true;
               break;
            }
         } else if (TaskInfo.TaskState.RUNNING.equals(task.getTaskState())) {
            boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
            if (isTask) {
               hasTask = true;
               break;
            }
         }
      }

      // Promotion is saved even for tasks of other types, so later calls see them as ACTIVITY.
      if (!hasTask) {
         for (TaskInfo task : allTask) {
            if (TaskInfo.TaskState.INACTIVITY.equals(task.getTaskState())) {
               boolean isDownloaded = TaskCache.getInstance().hasValidBranchTemplates(task);
               if (isDownloaded) {
                  task.setTaskState(TaskInfo.TaskState.ACTIVITY);
                  TaskPoolManager.updateTaskState(task);
                  boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
                  if (isTask) {
                     hasTask = true;
                     break;
                  }
               }

            }
         }
      }

      if (!hasTask) {
         List<TaskInfo> reliveTasks = TaskCache.getInstance().reLiveTasks(allTask);
         if (reliveTasks != null && reliveTasks.size() > 0) {
            for (TaskInfo task : reliveTasks) {
               if (TaskInfo.TaskState.ACTIVITY.equals(task.getTaskState())) {
                  boolean isTask = TaskCache.getInstance().matchesTaskType(task, taskTypeName);
                  if (isTask) {
                     hasTask = true;
                     break;
                  }
               } else if (TaskInfo.TaskState.CLOSE.equals(task.getTaskState())) {
                  // A task reLiveTasks left closed gets a branch activation attempt; only if that
                  // reopens it to ACTIVITY or RUNNING does it count.
                  TaskInfo newTask = TaskCache.getInstance().activateNextBranch(task);
                  boolean isTask = TaskCache.getInstance().matchesTaskType(newTask, taskTypeName);
                  if (isTask) {
                     if (newTask != null && (TaskInfo.TaskState.ACTIVITY.equals(newTask.getTaskState()) || TaskInfo.TaskState.RUNNING.equals(newTask.getTaskState()))) {
                        hasTask = true;
                     }
                     // the first matching closed task decides the result
                     break;
                  }
               }
            }
         }
      }
      return hasTask;
   }

   /**
    * "allTask" matches any task, even null. Otherwise the task's content type must equal a
    * non-empty taskTypeName. A null task or content bean throws inside the try and gives false.
    */
   private boolean matchesTaskType(TaskInfo task, String taskTypeName) {
      boolean isTask = false;
      try {
         if ("allTask".equals(taskTypeName)) {
            return true;
         }
         String tasktype = task.getTaskContentBean().getTasktype();
         if (!TextUtils.isEmpty(taskTypeName) && taskTypeName.equals(tasktype)) {
            isTask = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return isTask;
   }

   /**
    * Returns false only when a branch not flagged by isDownTemplate has no existing template file.
    * Flagged branches, an empty or null branch list, and any exception all give true.
    */
   public boolean hasValidBranchTemplates(TaskInfo task) {
      try {

         List<TaskBranch> branchBeanList = task.getTaskContentBean().getTaskBranchBeans();
         if (branchBeanList != null && branchBeanList.size() > 0) {
            for (TaskBranch branchBean : branchBeanList) {
               if (!branchBean.isDownTemplate()) {
                  String templateName = TaskTemplateManager.getInstance().getTemplateName(branchBean);
                  boolean isTemplate = TaskTemplateManager.getInstance().isTemplateExist(templateName);
                  if (!isTemplate) {
                     return false;
                  }
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
      return true;
   }

   /**
    * Builds the portrait counters once and keeps, in order, each non-null task that
    * TaskPersonaManager.isTaskShown accepts for them. A null or empty input gives an empty list.
    */
   public List<TaskInfo> filterByRule(List<TaskInfo> taskBeans) {
      List<TaskInfo> result = new ArrayList<>();
      if (taskBeans != null && taskBeans.size() > 0) {
         TaskCounters counters = TaskPersonaManager.getInstance().buildPortrait();
         for (TaskInfo task : taskBeans) {
            if (task != null) {
               boolean isShow = TaskPersonaManager.getInstance().isTaskShown(task, counters);
               if (isShow) {
                  result.add(task);
               }
            }
         }
      }
      return result;
   }

   /**
    * Acts only on CLOSE tasks. A task closed on BRANCH1 moves to BRANCH2, and one closed on
    * BRANCH2 moves to BRANCH3, when the current branch isn't the task's last and the next branch's
    * start time has passed since closing. The task becomes ACTIVITY and is persisted. Example:
    * closed on BRANCH1, last BRANCH3, branch-2 start 600 s, closed 900 s ago gives ACTIVITY on
    * BRANCH2.
    */
   public TaskInfo activateNextBranch(TaskInfo curTask) {
      if (curTask != null) {
         try {
            TaskInfo.BranchType lastPatch = curTask.getLastBranch();
            TaskInfo.BranchType nowPatch = curTask.getNowTaskBranch();
            TaskInfo.TaskState state = curTask.getTaskState();
            TaskInfo.TaskState closeState = TaskInfo.TaskState.CLOSE;
            AdLog.info("TaskPoolManager lastPatch:" + lastPatch + " nowPatch:" + nowPatch + " state:" + state);
            if (!closeState.equals(state)) {
               return curTask;
            }
            if (nowPatch.equals(TaskInfo.BranchType.BRANCH1)) {
               // When the current branch is the last one, the task has no further branch to open
               // and stays closed.
               if (!nowPatch.equals(lastPatch)) {
                  TaskBranch taskBranch = curTask.getTaskBranch(TaskBranch.IndexType.INDEX2);
                  boolean isActive = isBranchTimeReached(curTask, taskBranch);
                  if (isActive) {
                     AdLog.info("TaskPoolManager active branch 2");
                     curTask.setTaskState(TaskInfo.TaskState.ACTIVITY);
                     curTask.setNowTaskBranch(TaskInfo.BranchType.BRANCH2);
                     TaskPoolManager.updateTaskState(curTask);
                  }
               }
            } else if (nowPatch.equals(TaskInfo.BranchType.BRANCH2)) {
               if (!nowPatch.equals(lastPatch)) {
                  TaskBranch taskBranch = curTask.getTaskBranch(TaskBranch.IndexType.INDEX3);
                  boolean isActive = isBranchTimeReached(curTask, taskBranch);
                  if (isActive) {
                     AdLog.info("TaskPoolManager active branch 3");
                     curTask.setTaskState(TaskInfo.TaskState.ACTIVITY);
                     curTask.setNowTaskBranch(TaskInfo.BranchType.BRANCH3);
                     TaskPoolManager.updateTaskState(curTask);
                  }
               }
            } else if (nowPatch.equals(TaskInfo.BranchType.BRANCH3)) {
               // branch 3 is the last one, nothing to activate
            }

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return curTask;
   }

   /**
    * Compares the whole seconds since closing with the branch's start time in seconds. Example:
    * start 300, closed 120 s ago gives false with no change. When the close time is not earlier
    * than now, so passTime is at most 0 and below the start time, the close time is reset to now
    * and persisted so the wait counts from the present. A null branch throws inside the try and
    * gives false.
    */
   public boolean isBranchTimeReached(TaskInfo curTask, TaskBranch taskBranchBean) {
      boolean isActive = false;
      try {
         long taskClosedTime = curTask.getTaskCloseTime();
         long nowTime = System.currentTimeMillis();
         long passTime = (nowTime - taskClosedTime) / 1000;
         long checkTime = taskBranchBean.getStartTime();
         AdLog.info("TaskPoolManager activeTask passTime:" + passTime + " checkTime:" + checkTime);
         if (passTime >= checkTime) {
            isActive = true;
         } else if (passTime <= 0) {
            curTask.setTaskCloseTime(System.currentTimeMillis());
            TaskPoolManager.updateTaskState(curTask);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return isActive;
   }

   /**
    * Keeps current tasks of type "app" that are RUNNING and whose target_id is reported installed
    * by FileUtils.isAppInstalled. Branches flagged isVerificationByApp are skipped, and so is a
    * task with no current branch reads as not flagged, so it is checked like any other.
    */
   public List<TaskInfo> getRunningAppTasks(Context context) {
      List<TaskInfo> runningAppTasks = new ArrayList<>();
      List<TaskInfo> currentTaskList = TaskPoolManager.loadCurrentTasks();
      if (currentTaskList != null && currentTaskList.size() > 0) {
         for (TaskInfo task : currentTaskList) {
            if (task != null) {
               if (task.getTaskContentBean() != null) {
                  TaskOffer contentBean = task.getTaskContentBean();
                  String tasktype = contentBean.getTasktype();
                  if ("app".equals(tasktype)) {
                     TaskBranch taskBranch = task.getCurTaskBranch();
                     // A task with no current branch counts as not verified by the app, so it is
                     // still checked for installation.
                     boolean verificationByApp = taskBranch != null ? taskBranch.isVerificationByApp() : false;
                     if (verificationByApp) {
                        continue;
                     }
                     TaskInfo.TaskState taskState = task.getTaskState();
                     if (TaskInfo.TaskState.RUNNING.equals(taskState)) {
                        String target_id = contentBean.getTarget_id();
                        boolean install = FileUtils.isAppInstalled(context, target_id);
                        if (install) {
                           runningAppTasks.add(task);
                        }
                     }
                  }
               }
            }
         }
      }
      return runningAppTasks;
   }

   /**
    * Looks the id up in the current task list. An empty id returns null without loading.
    */
   public TaskInfo findStoredTaskById(String taskId) {
      TaskInfo taskBean = null;
      try {
         if (TextUtils.isEmpty(taskId)) {
            return taskBean;
         }
         List<TaskInfo> taskBeans = TaskPoolManager.loadCurrentTasks();
         taskBean = TaskCache.getInstance().findTaskById(taskBeans, taskId);
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return taskBean;
   }

   /**
    * Same lookup against the given list, returning null early for an empty id or an empty or null
    * list.
    */
   public TaskInfo findTaskInList(List<TaskInfo> taskBeans, String taskId) {
      TaskInfo taskBean = null;
      try {
         if (TextUtils.isEmpty(taskId) || taskBeans == null || taskBeans.size() <= 0) {
            return taskBean;
         }
         taskBean = TaskCache.getInstance().findTaskById(taskBeans, taskId);
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return taskBean;
   }

   /**
    * Returns null and finishes the activity when no task of the type exists. On the same day it
    * processes the type's tasks, keeping closed and completed ones and sending reward callbacks,
    * then builds the JSON. On a new day it refreshes the pool and builds from
    * buildUpdatedTaskJson, which receives the unfiltered allTasks.
    */
   public JSONObject buildTaskJsonForType(WebActivity webActivity, List<TaskInfo> allTasks, String taskType) {
      JSONObject builtTaskJson = null;
      List<TaskInfo> taskList = TaskCache.getInstance().filterTasksByType(allTasks, taskType);
      if (taskList != null && taskList.size() > 0) {
         long lastUpdateDate = AppContext.storage.getLong("currentDate");
         long date = FileUtils.getTimeValue(Constants.TimeField.DATE);
         if (lastUpdateDate == date) {
            taskList = TaskCache.getInstance().processTasks(webActivity, taskList, false, true);
            builtTaskJson = TaskCache.getInstance().buildTaskListJson(webActivity, taskList);
         } else {
            TaskPoolManager.updateTaskPool(taskList);
            builtTaskJson = TaskCache.getInstance().buildUpdatedTaskJson(webActivity, allTasks, taskType);
         }
      } else if (webActivity != null && !webActivity.isFinishing()) {
         webActivity.finish();
      }
      return builtTaskJson;
   }

   /**
    * Finishes the activity and returns null when the available pool is empty. Otherwise the open
    * tasks among allTasks, after branch activation, revive and reward callbacks, are topped up
    * from the pool to the daily maximum. The list is saved as the current tasks, today's date is
    * stored, and the JSON is built. An empty selection returns null without saving.
    */
   public JSONObject buildUpdatedTaskJson(WebActivity webActivity, List<TaskInfo> allTasks, String taskType) {
      JSONObject updatedTaskJson = null;
      try {
         List<TaskInfo> availableTaskList = TaskPoolManager.loadAvailableTasks();
         if (availableTaskList == null || availableTaskList.size() <= 0) {
            if (webActivity != null && !webActivity.isFinishing()) {
               AdLog.info("TaskPoolManager task pool is null");
               webActivity.finish();
            }
         } else {
            List<TaskInfo> dailyTasks = new ArrayList<>();
            if (allTasks != null && allTasks.size() > 0) {
               dailyTasks = TaskCache.getInstance().processTasks(webActivity, allTasks, true, true);
            }

            List<TaskInfo> needUpdateTaskList = TaskCache.getInstance().selectDailyTasks(availableTaskList, dailyTasks);
            if (needUpdateTaskList != null && needUpdateTaskList.size() > 0) {
               AdLog.info("TaskPoolManager load update task.. ");
               TaskPoolManager.saveCurrentTasks(needUpdateTaskList);
               // Storing today's date is what sends later calls into the same-day branches.
               AppContext.storage.putInt("currentDate", FileUtils.getTimeValue(Constants.TimeField.DATE));
               updatedTaskJson = TaskCache.getInstance().buildTaskListJson(webActivity, needUpdateTaskList);
            }
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
      }

      return updatedTaskJson;
   }

   /**
    * Appends pool tasks to dailyTasks and returns that same list. It skips ids already present and
    * tasks whose show location includes "none", and stops at the first task that would exceed the
    * maximum. Example: max 3, daily [A], pool [A, B, C, D] gives [A, B, C]. A missing TaskControl
    * or pool throws a NullPointerException, which leaves dailyTasks as it was.
    */
   public List<TaskInfo> selectDailyTasks(List<TaskInfo> taskBeans, List<TaskInfo> dailyTasks) {
      try {
         int maxDailyCount = TaskCache.getInstance().getTaskControl().getTaskMaxDaily();
         List<String> taskIds = TaskCache.getInstance().collectTaskIds(dailyTasks);
         for (TaskInfo task : taskBeans) {
            String taskId = task.getId();
            if (taskIds != null && taskIds.size() > 0 && taskIds.contains(taskId)) {
               continue;
            }
            boolean isContain = isLocationExcluded(task);
            if (isContain) {
               continue;
            }

            if (dailyTasks.size() < maxDailyCount) {
               dailyTasks.add(task);
               continue;
            }
            return dailyTasks;
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return dailyTasks;
   }

   /**
    * True when the show location, split by FileUtils.splitShowLocation, contains "none"; such
    * tasks never enter the daily list.
    */
   private boolean isLocationExcluded(TaskInfo task) {
      boolean isContain = false;
      try {
         List<String> locationList = FileUtils.splitShowLocation(task.getShowLocation());
         if (locationList != null && locationList.size() > 0 && locationList.contains("none")) {
            isContain = true;
         }

      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return isContain;
   }

   /**
    * Tries to reopen closed tasks; with isCondition only open tasks are kept,
    * with callback completed tasks trigger the reward callback and message.
    */
   private List<TaskInfo> processTasks(Activity activity, List<TaskInfo> taskBeans, boolean isCondition, boolean callback) {
      List<TaskInfo> dailyTasks = new ArrayList<>();
      if (taskBeans != null && taskBeans.size() > 0) {
         for (TaskInfo task : taskBeans) {
            // Tries branch activation first and revive only if the task is still closed. The same
            // object is returned by both, and taskStatus is reread after each so the later checks
            // see the new state.
            TaskInfo.TaskState taskStatus = task.getTaskState();
            if (TaskInfo.TaskState.CLOSE.equals(taskStatus)) {
               task = TaskCache.getInstance().activateNextBranch(task);
               taskStatus = task.getTaskState();
               AdLog.info("TaskPoolManager activatedTask later taskId:" + task.getId() + "state:" + task.getTaskState());
            }
            if (TaskInfo.TaskState.CLOSE.equals(taskStatus)) {
               task = TaskCache.getInstance().reLiveTask(task);
               taskStatus = task.getTaskState();
               AdLog.info("TaskPoolManager reLiveTask later taskId:" + task.getId() + "state:" + task.getTaskState());
            }

            // Rewards are sent for every completed task on every call made with callback true.
            // Callers passing callback false may pass a null activity.
            if (callback && TaskInfo.TaskState.COMPLETED.equals(taskStatus)) {
               TaskShowMsg.callbackRewards(activity, task);
               TaskShowMsg.showRewardsMsg(activity);
            }
            if (isCondition) {
               if (!TaskInfo.TaskState.CLOSE.equals(taskStatus) && !TaskInfo.TaskState.COMPLETED.equals(taskStatus)) {
                  dailyTasks.add(task);
               }
            } else {
               dailyTasks.add(task);
            }
         }
      }
      return dailyTasks;
   }

   /**
    * Rebuilds the daily list without reward callbacks: the open processed tasks are topped up from
    * the available pool and saved as current. The random pick then draws from the available pool
    * filtered by type, not from the saved list. Today's date is stored only if no
    * NullPointerException occurred before that step.
    */
   public TaskInfo refreshAndPickTask(List<TaskInfo> allTasks, String taskTypeName, String location) {
      TaskInfo task = null;
      try {
         List<TaskInfo> dailyTasks = new ArrayList<>();
         if (allTasks != null && allTasks.size() > 0) {
            dailyTasks = TaskCache.getInstance().processTasks(null, allTasks, true, false);
         }
         List<TaskInfo> availableTaskList = TaskPoolManager.loadAvailableTasks();
         List<TaskInfo> needUpdateTaskList = TaskCache.getInstance().selectDailyTasks(availableTaskList, dailyTasks);
         TaskPoolManager.saveCurrentTasks(needUpdateTaskList);
         List<TaskInfo> taskBeans = TaskCache.getInstance().filterTasksByType(availableTaskList, taskTypeName);

         task = pickRandomTask(taskBeans,location);
         AppContext.storage.putInt("currentDate", FileUtils.getTimeValue(Constants.TimeField.DATE));
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return task;
   }

   /**
    * Returns null when storage is missing or no task of the type exists. On the same day it
    * processes the type's tasks, dropping closed and completed ones, and picks among them. On a
    * new day it refreshes the pool from allTask and delegates to refreshAndPickTask.
    */
   public TaskInfo pickTaskIfDue(List<TaskInfo> allTask, String typeName, String location) {
      TaskInfo pickedTask = null;
      List<TaskInfo> taskList = TaskCache.getInstance().filterTasksByType(allTask, typeName);
      if (taskList != null && AppContext.storage != null && taskList.size() > 0) {
         long lastUpdateDate = AppContext.storage.getLong("currentDate");
         long date = FileUtils.getTimeValue(Constants.TimeField.DATE);
         if (lastUpdateDate == date) {
            taskList = TaskCache.getInstance().processTasks(null, taskList, true, false);
            List<TaskInfo> taskBeans = TaskCache.getInstance().filterTasksByType(taskList, typeName);
            pickedTask = pickRandomTask(taskBeans,location);
         } else {
            TaskPoolManager.updateTaskPool(allTask);
            pickedTask = TaskCache.getInstance().refreshAndPickTask(allTask, typeName, location);
         }
      }
      return pickedTask;
   }

   /**
    * Collects candidates in list order, skipping null and completed tasks. With a non-empty
    * location, only tasks whose show location TaskManager.isTaskMatchType accepts are kept. One
    * candidate is picked uniformly at random, and no candidates gives null.
    */
   private static TaskInfo pickRandomTask(List<TaskInfo> taskBeans,String location) {
      TaskInfo task = null;
      try {
         if (taskBeans != null || taskBeans.size() > 0) {
            List<TaskInfo> filterTaskBeans = new ArrayList<>();
            List<TaskInfo> all = FileUtils.nullToEmpty(taskBeans);
            for (TaskInfo currentTask : all) {
               boolean isAdd = false;
               if (currentTask == null) {
                  continue;
               }
               // The size is checked before each addition, so collection stops once six candidates
               // are held and later tasks are never considered.
               if (filterTaskBeans.size() > 5) {
                  break;
               }
               TaskInfo.TaskState taskState = currentTask.getTaskState();
               if (TaskInfo.TaskState.COMPLETED.equals(taskState)) {
                  continue;
               }
               if (!TextUtils.isEmpty(location)) {
                  String showLocation = currentTask.getShowLocation();
                  isAdd = TaskManager.getInstance().isTaskMatchType(showLocation, location);
                  if (isAdd) {
                     filterTaskBeans.add(currentTask);
                  }
               } else {
                  filterTaskBeans.add(currentTask);
               }
            }

            int size = filterTaskBeans.size();
            if (size > 0) {
               Random random = new Random();
               // nextInt(size) returns 0 to size - 1; for example, 4 candidates give an index from
               // 0 to 3.
               int index = random.nextInt(size);
               if (index == size) {
                  index = index - 1;
               }

               task = filterTaskBeans.get(index);
               AdLog.info("TaskPoolManager show dialog index:" + index + " size:" + size + " taskId:" + task.getId());
            } else {
               return null;
            }
         } else {
            return null;
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         e.printStackTrace();
      }

      return task;
   }

   /**
    * Reads the TaskControl stored under "taskControl"; a missing entry or missing storage gives
    * null, which makes selectDailyTasks stop early.
    */
   public TaskControl getTaskControl() {
      TaskControl taskControl = null;
      try {
         taskControl = (TaskControl)AppContext.storage.get("taskControl");
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
      return taskControl;
   }

   /**
    * Stores the TaskControl under "taskControl" for getTaskControl and the daily limit; with no
    * storage the call does nothing.
    */
   public void setTaskControl(TaskControl taskControl) {
      try {
         AppContext.storage.put("taskControl", taskControl);
      } catch (NullPointerException e) {
         e.printStackTrace();
      }
   }
}
