/*
 * Narrows lists of offer tasks through separate filters and answers timing and placement questions
 * for task display. Each list filter builds a fresh result list and never returns null; the expiry
 * and common-type filters catch exceptions, so a failure returns whatever was collected so far.
 * The filters read shared state: the task control object in AppContext storage, the static
 * last-task time in Constants, and singletons for caching and persona checks. No call order
 * between the methods is enforced; each one stands alone.
 */
package app.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskFilterManager {
	/**
	 * Eagerly created singleton; apart from the flag below, the methods keep no state between
	 * calls.
	 */
	private static TaskFilterManager instance = new TaskFilterManager();

	public static TaskFilterManager getInstance(){
		return instance;
	}

	private String tag = "TaskFilterManager";

	/**
	 * When true, non-top follow tasks are capped per target feature in filterCommonTaskType; when
	 * false, every non-null task passes that step untouched.
	 */
	private boolean enabled = true; 
	
	/**
	 * 过滤安装应用的任务
	 */
	public boolean isInstalledAppTask(TaskInfo taskInfo){
		// True only when the offer type is "app" and AppUtils.isValidTargetId accepts the target
		// id; a current branch verified by app turns it back to false, and an exception leaves the
		// value reached so far.
		boolean isInstalled = false;
		if (taskInfo != null){
			try {
				TaskOffer content = taskInfo.getTaskContentBean();
				if (content != null && "app".equals(content.getTasktype())){
					isInstalled = AppUtils.isValidTargetId(content.getTarget_id());
				}
				if (isInstalled) {
					TaskBranch branch = taskInfo.getCurTaskBranch();
					if (branch != null && branch.isVerificationByApp())
						isInstalled = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return isInstalled;
	}
	
	
	/**
	 * 根据策略过滤对应的任务
	 * @param taskInfos
	 * @return
	 */
	public List<TaskInfo> filterByTactics(List<TaskInfo> taskInfos){
		List<TaskInfo> tmpTaskInfos = new ArrayList<TaskInfo>();
        if (taskInfos != null && taskInfos.size() > 0) {
            AdLog.info(tag + " filterTaskByTactics");
            // The portrait is built once and reused for every task rather than rebuilt per item;
            // null entries are dropped.
            TaskCounters portrait = TaskPersonaManager.getInstance().buildPortrait();
            for (TaskInfo info : taskInfos){
            	if (info != null && TaskPersonaManager.getInstance().isTaskShown(info, portrait)){
            		tmpTaskInfos.add(info);
            	}
            }
        }
        return tmpTaskInfos;
	}
	
	/**
	 * 过滤过期的任务
	 * @param taskInfos
	 * @return
	 */
	public List<TaskInfo> filterExpiredTasks(List<TaskInfo> taskInfos){
		List<TaskInfo> tmpTaskInfos = new ArrayList<TaskInfo>();
        try {
            if (taskInfos != null && taskInfos.size() > 0) {
                AdLog.info(tag + " filterExpireTask");
                for (TaskInfo info : taskInfos) {
                    if (info != null) {
                    	long expireTime = AppUtils.toMillis(info.getExpireTime());
			long currentTime = AppUtils.currentTime(Constants.TimeField.MINUTES);

                        // An expiry of 0 is treated as never expiring; only a current time
                        // strictly past a non-zero expiry drops the task.
                        if (expireTime != 0 && currentTime > expireTime) {
                            AdLog.info(tag + " 任务不显示，已经过期，taskId:" + info.getId());
                            continue;
                        }
                        AdLog.info(tag + " 权重:" + info.getWeight() + " taskId:" + info.getId() + " version:" + info.getVersion());
                        // Weight must be strictly positive, so an unexpired task with weight 0 is
                        // still left out.
                        if (info.getWeight() > 0) {
                            tmpTaskInfos.add(info);
                        } else {
                            //权重不大于0的任务不显示
                            AdLog.info(tag + " the task weight less than 0, not to show, taskId:" + info.getId());
                        }
                    }
                }
            }

        } catch (Exception e) {
            AdLog.error(tag + "filterExpireTask is error:" + e.getMessage());
        }
        return tmpTaskInfos;
	}
	
	/**
	 * 过滤通用的任务类型
	 * @param taskInfos
	 * @return
	 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public List<TaskInfo> filterCommonTaskType(List<TaskInfo> taskInfos){
        List<TaskInfo> tmpTaskInfos = new ArrayList<TaskInfo>();
        try {
        	// Cache rules run first, so the per-feature caps below count only tasks that survived
        	// them.
        	taskInfos = TaskCache.getInstance().filterByRule(taskInfos);
            if (taskInfos != null || taskInfos.size() > 0) {
                // Counts the follow tasks kept so far per normalised feature; it lives only for
                // this call, so caps apply within one list and not across calls.
                Map followFeatureCountMap = new HashMap();
                // Caps come from the shared task control object, keyed by feature name with an
                // optional "default" entry.
                TaskControl control = (TaskControl)AppContext.storage.get("taskControl");
                Map<String, Integer> followMaxMap = control.getTaskFollowMaxMap();
                AdLog.info(tag + " filterCommonTaskType");
                for (TaskInfo info : taskInfos) {
                    if (info != null) {
                    	// Top tasks skip all capping and go straight to the result, as does every
                    	// task when the flag is off.
                    	if (enabled && !info.isTopTask()){
                        TaskOffer content = info.getTaskContentBean();
                        if (content != null) {
                        	String taskType = content.getTasktype();
                        	if ("follow".equals(taskType)) {
                        		String feature = content.getTarget_feature();

                        		// A feature listed in a Constants.FollowFeatures group is
                        		// collapsed to that group's base name and the task is saved back
                        		// through TaskPoolManager so the rename persists; a feature
                        		// already equal to the base name is left as it is. After
                        		// collapsing, all variants of a group share one counter.
                        		if(feature.contains("facebook")){

                        			for(int i = 0; i < Constants.FollowFeatures.facebook.length; i++){

                        				if(Constants.FollowFeatures.facebook[i].equals(feature) && !feature.equals("facebook")){

                        					feature = "facebook";
                        					content.setTarget_feature(feature);
                        					TaskPoolManager.updateTaskState(info);
                        				}
                        			}

                        		}

								// Same normalisation for the second group, checked against the
								// feature as it stands after the step above.
								if(feature.contains("googleplus")){

									for(int i = 0; i < Constants.FollowFeatures.googlePlus.length; i++){

										if(Constants.FollowFeatures.googlePlus[i].equals(feature) && !feature.equals("googleplus")){

											feature = "googleplus";
											content.setTarget_feature(feature);
											TaskPoolManager.updateTaskState(info);
										}
									}

								}

								if(feature.contains("youtube")){

									for(int i = 0; i < Constants.FollowFeatures.youtube.length; i++){

										if(Constants.FollowFeatures.youtube[i].equals(feature) && !feature.equals("youtube")){

											feature = "youtube";
											content.setTarget_feature(feature);
											TaskPoolManager.updateTaskState(info);
										}
									}

								}

                        		// Tasks already kept for this feature; the raw map stores Object
                        		// values, hence the string round-trip.
                        		int count = 0;
                        		if (followFeatureCountMap.containsKey(feature)) {                        			
                        			count = Integer.valueOf(followFeatureCountMap.get(feature).toString());                        			
                        		}
                        		// Cap lookup order is the feature's own cap, then "default", then
                        		// a fixed 3, and with no cap map at all the fixed 3 also applies.
                        		// Example: caps {default: 2} and four tasks of one feature keep
                        		// the first two. Each follow task ends in continue, so it never
                        		// reaches the generic add below.
                        		if (followMaxMap != null && followMaxMap.size() > 0) {
	                        		if (followMaxMap.containsKey(feature)) {	                        			
	                        			if (count < followMaxMap.get(feature)) {
	                        				tmpTaskInfos.add(info);
	                        				followFeatureCountMap.put(feature, count + 1);
	                        			} 
	                        		    continue;
	                        		} else if (followMaxMap.containsKey("default")) {
	                        			if (count < followMaxMap.get("default")) {
	                        				tmpTaskInfos.add(info);
	                        				followFeatureCountMap.put(feature, count + 1);
	                        			}
	                        			continue;
	                        		} else {
	                        			if (count < 3) {
	                        				tmpTaskInfos.add(info);
	                        				followFeatureCountMap.put(feature, count + 1);
	                        			}
	                        			continue;
	                        		}	                        		
                        		} else {
                        			// 未配置上限时的默认数量限制
                        			if (count < 3) {
                        				tmpTaskInfos.add(info);
                        				followFeatureCountMap.put(feature, count + 1);
                        			}
                        			continue;
                        		}
                        	}
                        	     // Non-follow tasks with content are kept; a task with null
                        	     // content is dropped while the flag is on.
                        	     tmpTaskInfos.add(info);
                        }
                    }else{
	                    tmpTaskInfos.add(info);
                    }
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpTaskInfos;
    }
    
    /**
	 * 判断是否到了下一次显示任务的时间
	 * @return
	 */
	public boolean isDelayPassed(){
		// True only once at least the configured delay, in seconds, has passed since
		// Constants.lastTaskTime; with no task control it is false.
		boolean enable = false;
        try {
            long now = System.currentTimeMillis();
            long lastTaskTime = Constants.lastTaskTime;
            TaskControl delayControl = (TaskControl)AppContext.storage.get("taskControl");
            if(delayControl == null){
            	return enable;
            }
            long delayTime = delayControl.getTaskDelayTime();


            // The first call with no recorded time stamps now and returns false, so the first
            // display waits a full delay. Example: delay 60 and stamp at t, a call at t+30s gives
            // 30 and false, at t+60s gives 60 and true.
            if (lastTaskTime <= 0) {
                Constants.lastTaskTime = now;
                return enable;
            }
            // Whole seconds, truncated, so under one second counts as 0.
            long intervalTime = ((now - lastTaskTime) / 1000);
            if (intervalTime >= delayTime) {
                enable = true;
            } else if (intervalTime <= 0) {
                Constants.lastTaskTime = now;
                enable = false;
                AdLog.info(tag + " reset time");
            } else {
                enable = false;
                AdLog.info(tag + " Not arrival delay time, so not to show task! intervalTime:" + intervalTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enable;
	}
	
	/**
	 * 判断是否有任务与指定的显示位置匹配
	 * @param taskInfos
	 * @param matchedType 显示位置
	 * @param taskType 任务类型
	 * @return
	 */
	public boolean matchesShowLocation(List<TaskInfo> taskInfos,String matchedType, String taskType) {    	
        // Active tasks of the given type are checked in order, and the first whose show location
        // TaskManager matches to the type ends the search with true. A null pointer returns the
        // value set so far.
        boolean isMatched = false;    	
        try {
        	
        	taskInfos = TaskCache.getInstance().filterActiveTasks(taskInfos);
        	taskInfos = TaskCache.getInstance().filterTasksByType(taskInfos, taskType);
            if (taskInfos != null && taskInfos.size() > 0) {
               for (TaskInfo taskInfo : taskInfos){
            	   if(taskInfo != null){
            		   String showLocation = taskInfo.getShowLocation();
            		   isMatched = TaskManager.getInstance().isTaskMatchType(showLocation,matchedType);
            		   if (isMatched) {            			   
            			   break;
            		   }  
            	   }
               }
            }
		} catch (NullPointerException e) {
			e.printStackTrace();
		}


        return isMatched;
    }

	/**
	 * 有任务的显示位置未标记为none时返回true
	 */
	public boolean isShowLocationNone(List<TaskInfo> taskInfos, String taskType){
        // An early true comes from any active task of this type whose show location list is null,
        // empty or lacks "none"; otherwise the result is the isNone flag from the loop, which is
        // false when no tasks remain.
        boolean isNone = false;
        boolean result = true;
        try {
        	taskInfos = TaskCache.getInstance().filterActiveTasks(taskInfos);
            taskInfos = TaskCache.getInstance().filterTasksByType(taskInfos, taskType);
            if(taskInfos != null && taskInfos.size() > 0){
            	for(TaskInfo task : taskInfos){
            		if(task != null){
            		List<String> list = AppUtils.splitList(task.getShowLocation());
            		if(list != null && list.size() > 0 && list.contains("none")){
            			if (!isNone && list.size()==1){


            				String data = list.get(0).toLowerCase();


            				if(data.equals("null")){
            					isNone = true;
            				}
            			}
            		}else{
            			return result;
            		}
            		}
            	}
            }
            result = isNone;
        } catch (NullPointerException e) {
			result = isNone;
        	e.printStackTrace();
		}
		return result;
	}

}
