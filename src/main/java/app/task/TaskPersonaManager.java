/*
 * Builds a TaskCounters profile from persona data, then uses such a profile to decide whether a
 * task passes its targeting rules. buildPortrait fills the counters from three persona tag sources
 * plus stored keyword counts. isTaskShown runs the task's TaskTactics through a fixed chain of
 * filters against those counters, stopping and logging at the first filter that fails. The class
 * is a lazily created singleton with no state beyond its instance.
 */
package app.task;

import android.text.TextUtils;

import java.util.Map;

/**
 * 为任务构造用户画像
 */
public class TaskPersonaManager {

    private static TaskPersonaManager instance ;
    /**
     * Prefix for every log line that isTaskShown writes; it is joined without a separator, so each
     * message runs straight on from it.
     */
    private static String TAG = "TaskPersona";

    private TaskPersonaManager(){

    }

    public static TaskPersonaManager getInstance(){
        if (instance == null){
            instance = new TaskPersonaManager();
        }
        return instance;
    }


    /**
     * 构建 任务 用户画像
     */
    public TaskCounters buildPortrait(){
        // Created before the try, so a counters object is returned even when a later step throws;
        // in that case it holds only the fields set before the failure.
        TaskCounters counters = new TaskCounters();
        try {
            PersonaManager manager = PersonaManager.getInstance();
            Map<String,Map<String, Integer>> personaMap = manager.createPersonaMap();
            // Each call receives personaMap and replaces it in turn. The PAGE, CLICK and SHOW keys
            // passed here are the same keys read back below to fill the counters.
            personaMap = manager.addPersonaTags(personaMap, AdConstants.PAGE_SOURCE, Constants.PersonaKey.PAGE);
            personaMap = manager.addPersonaTags(personaMap, AdConstants.CLICK_SOURCE, Constants.PersonaKey.CLICK);
            personaMap = manager.addPersonaTags(personaMap, AdConstants.SHOW_SOURCE, Constants.PersonaKey.SHOW);
            counters.setName(AdConstants.PERSONA_NAME);
            counters.setPageCounts(personaMap.get(Constants.PersonaKey.PAGE));
            counters.setClickCounts(personaMap.get(Constants.PersonaKey.CLICK));
            counters.setShowCounts(personaMap.get(Constants.PersonaKey.SHOW));
            // Close counts come from a separate stored keyword source, not from personaMap.
            counters.setCloseCounts(AppUtils.loadKeywordCounts(AppContext.context));

        }catch (Exception e){
            e.printStackTrace();
        }
        return counters;
    }
    /**
     * 依据任务  及 用户画像 设置，展现任务
     *
     * @param task 要检查的任务
     * @param counters 任务用户画像
     */
    public boolean isTaskShown(TaskInfo task, TaskCounters counters){
        // Starts false, so a null task or a task without tactics is never shown. Each stage
        // overwrites the result, and the last stage reached decides it.
        boolean isShown = false;
        if (task != null){
            TaskTactics taskTacticsBean = task.getTaskTacticsBean();
            if (taskTacticsBean != null){
                String condition = taskTacticsBean.getCondition();
                if (!TextUtils.isEmpty(condition)){
                    // The condition can only veto: false returns at once, while true is
                    // overwritten by the later filters. An empty condition passes.
                    isShown = ExpressionEvaluator.evaluate(condition, null, null, null);
                    if (!isShown){
                        AdLog.log(TAG + "condition fitter task taskId:" + task.getId());
                        return isShown;
                    }
                }else{
                    isShown = true;
                }

                // With no counters, every persona filter is skipped and the task is shown,
                // provided its condition passed.
                if (counters == null){
                    AdLog.log(TAG + "任务画像为null, 默认投放 任务ID:" + task.getId());
                    isShown = true;
                }else{
                    Map<String, Integer> clickMap = counters.getClickCounts();
                    // The filters run in a fixed order: category against click counts, age against
                    // show counts, tags against page counts, then required tags, banned tags,
                    // keywords against close counts, and last the package checks. The first
                    // failure logs its reason and ends the chain.
                    isShown = PersonaManager.getInstance().matchesAnyPersona(clickMap, taskTacticsBean.getCategory());
                    if (!isShown){
                        AdLog.log(TAG +"任务不显示, 原因: 分类过滤, 任务ID:" + task.getId());
                    }else{
                        Map<String, Integer> showMap = counters.getShowCounts();
                        isShown = PersonaManager.getInstance().matchesAnyPersona(showMap, taskTacticsBean.getAge());
                        if (!isShown){
                            AdLog.log(TAG + "任务不显示, 原因: 年龄过滤, 任务ID:" + task.getId());
                        }else{
                            //检测标签
                            Map<String, Integer> pageMap = counters.getPageCounts();
                            //此处做个容错保护。
                            boolean isTagsEmpty = pageMap == null || pageMap.size() <= 0;
                            // When tags are required but there are no page counts at all, the task
                            // is rejected here without calling matchesAnyPersona on an empty map.
                            boolean isNeedTagsFitter = !TextUtils.isEmpty(taskTacticsBean.getTags());
                            if (isTagsEmpty && isNeedTagsFitter){
                                AdLog.log(TAG + "任务不显示, 原因: 标签过滤, 任务ID:" + task.getId());
                                isShown = false;
                            }else{
                                isShown = PersonaManager.getInstance().matchesAnyPersona(pageMap, taskTacticsBean.getTags());
                                if (!isShown){
                                    AdLog.log(TAG + "任务不显示, 原因: 标签过滤, 任务ID:" + task.getId());
                                }else{
                                    //必含标签
                                    isShown = PersonaManager.getInstance().matchesAllPersonas(pageMap, taskTacticsBean.getExist_tags());
                                    if (!isShown){
                                        AdLog.log(TAG + "任务不显示, 原因: 必含标签过滤, 任务ID:" + task.getId());
                                    }else {
                                        //排除标签
                                        isShown = PersonaManager.getInstance().matchesNonePersona(pageMap, taskTacticsBean.getBan_tags());
                                        if (!isShown){
                                            AdLog.log(TAG + "任务不显示, 原因: 排除标签过滤, 任务ID:" + task.getId());
                                        }else{
                                            //关键字匹配
                                            Map<String, Integer> closeMap = counters.getCloseCounts();
                                            isShown = PersonaManager.getInstance().matchesAnyPersona(closeMap, taskTacticsBean.getKey_words());
                                            if (!isShown){
                                                AdLog.log(TAG + "任务不显示, 原因: 关键字过滤, 任务ID:" + task.getId());
                                            }else{
                                                try{
                                                    // Uses this app's own package name, from the
                                                    // context, rather than any field of the task;
                                                    // matchesPkgIn and matchesPkgOut must both return
                                                    // true.
                                                    String pn = AppContext.context.getPackageName();

                                                    // If the package name is empty, both package checks
                                                    // are skipped and the true result from the keyword
                                                    // stage stands.
                                                    if (!TextUtils.isEmpty(pn)){
                                                        //此处是要同时满足2个条件的
                                                        isShown = (PersonaManager.getInstance().matchesPkgIn(pn, taskTacticsBean));

                                                        if (!isShown){
                                                            AdLog.log(TAG + "don't show task,because pkgName_in is false;" + task.getId());
                                                        }else{
                                                            isShown = (PersonaManager.getInstance().matchesPkgOut(pn, taskTacticsBean));
                                                            if (!isShown){
                                                                AdLog.log(TAG + "don't show task,because pkgName_out is false;" + task.getId());
                                                            }
                                                        }
                                                    }
                                                }catch (Exception e){
                                                    // The exception is only printed. isShown is true at
                                                    // every point in this block where a call can throw,
                                                    // so the task is then shown.
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return isShown;
    }


}
