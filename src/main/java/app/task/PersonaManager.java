/*
 * Decides whether a user's persona tags satisfy a task's persona or package rules, and builds the
 * counters those tags come from. Rule strings are split on commas and lowercased by
 * splitPersonaTags, then checked as any, all or none against the keys of the user's tag map; the
 * counts themselves are ignored. createPersonaMap makes the four counter maps that addPersonaTags
 * increments. Each of the three persona checks accepts when either the rule or the user's tag map
 * is empty.
 */
package app.task;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonaManager {

    private  static PersonaManager instance;
    private static String logTag = "PersonaManager";

    private PersonaManager(){

    }

    public static PersonaManager getInstance(){
        if(instance == null){
            instance = new PersonaManager();
        }
        return  instance;
    }

    /**
     * 配置持有者数据-or关系
     */
    public boolean matchesAnyPersona(Map<String, Integer> personaInfo, String personaName) {
        //画像用户为空，不过滤
        if(personaInfo == null || personaInfo.size() <= 0){
            return true;
        }

        //策略为空，接受
        if(TextUtils.isEmpty(personaName)){
            return true;
        }

        //策略存在画像，接受，不存在不接受
        List<String> personaTags = splitPersonaTags(personaName);
        // OR rule: accepts at the first rule tag that is a key of personaInfo. Example: rule
        // "VIP,new" gives [vip, new], and with personaInfo {new=2} this returns true.
        if (personaTags != null && personaTags.size() > 0) {
            for (int i=0;i<personaTags.size();i++){
                String personaTag = personaTags.get(i);
                if (!TextUtils.isEmpty(personaTag)){
                    //包含其中任何一个
                    if (personaInfo.containsKey(personaTag)){
                        return true;
                    }
                }
            }
            //任务需要的画像，用户均没有命中
            return false;
        }
        //没有策略，所有用户都接受
        return true;
    }

    /**
     * 配置持有者数据-并且关系
     */
    public boolean matchesAllPersonas(Map<String, Integer> personaInfo, String personaName) {
        //策略为空，接受
        if(TextUtils.isEmpty(personaName)){
            return true;
        }
        //画像用户为空，不过滤
        if(personaInfo == null || personaInfo.size() <= 0){
            return true;
        }
        //策略存在画像，接受，不存在不接受
        List<String> personaTags = splitPersonaTags(personaName);
        // AND rule: rejects at the first rule tag missing from personaInfo. With rule "vip,new"
        // and {new=2}, vip is missing, so the result is false.
        if (personaTags != null && personaTags.size() > 0) {
            for (int i=0;i<personaTags.size();i++){
                String personaTag = personaTags.get(i);
                if (!TextUtils.isEmpty(personaTag)){
                    //任意一个不包含，直接过滤该策略
                    if (!personaInfo.containsKey(personaTag)){
                        return false;
                    }
                }
            }
            //任务需要的画像，用户全部包含
            return true;
        }
        //没有策略，所有用户都接受
        return true;
    }

    /**
     * 配置持有者数据-排除关系
     */
    public boolean matchesNonePersona(Map<String, Integer> personaInfo, String personaName) {
        //策略为空，接受
        if(TextUtils.isEmpty(personaName)){
            return true;
        }
        //画像用户为空，不过滤
        if(personaInfo == null || personaInfo.size() <= 0){
            return true;
        }

        //策略存在画像，不接受，不存在可以接受
        List<String> personaTags = splitPersonaTags(personaName);
        // Exclusion rule: rejects when any rule tag is a key of personaInfo. With rule "vip,new"
        // and {new=2}, new matches, so the result is false; with {old=1} it is true.
        if (personaTags != null && personaTags.size() > 0) {
            for (int i=0;i<personaTags.size();i++){
                String personaTag = personaTags.get(i);
                if (!TextUtils.isEmpty(personaTag)){
                    //存在任意一个用户标签中包含策略指定的其中一个，则排除该任务
                    if (personaInfo.containsKey(personaTag)){
                        return false;
                    }
                }
            }
            return true;
        }
        //没有策略，所有用户都接受
        return true;
    }



    /**
     * Splits on commas, lowercases each piece and drops empty pieces. Whitespace is kept, so "
     * vip" does not match "vip". Returns null for empty input or for input such as ",", which
     * splits into nothing; the callers then accept the user.
     */
    private List<String> splitPersonaTags(String personaName) {
        List<String> targetPersonaList = null;
        if(!TextUtils.isEmpty(personaName)){
            String[] personas = personaName.split(",");
            if(personas != null && personas.length > 0){
                targetPersonaList = new ArrayList<>();
                for(String persona:personas){
                    if(!TextUtils.isEmpty(persona)){
                        targetPersonaList.add(persona.toLowerCase());
                    }
                }
            }
        }
        return targetPersonaList;
    }

    /**
     * Builds four fresh counter maps keyed by the click, close, show and page constants.
     * addPersonaTags needs its key to be one of these.
     */
    public Map<String, Map<String, Integer>> createPersonaMap(){
        Map<String,Map<String,Integer>> personaMap = new HashMap<>();
        Map<String,Integer> clickCounts = new HashMap<>();
        Map<String,Integer> showCounts = new HashMap<>();
        Map<String,Integer> closeCounts = new HashMap<>();
        Map<String,Integer> pageCounts = new HashMap<>();
        personaMap.put(Constants.PersonaKeys.CLICK,clickCounts);
        personaMap.put(Constants.PersonaKeys.CLOSE,closeCounts);
        personaMap.put(Constants.PersonaKeys.SHOW,showCounts);
        personaMap.put(Constants.PersonaKeys.PAGE,pageCounts);
        return personaMap;
    }

    /**
     * Adds one to the count of each lowercased tag under the given key. If splitToList yields [A,
     * b, a], the map gains a=2 and b=1. A key missing from the container leaves userMap null; the
     * resulting exception is caught and logged, and the map is returned unchanged.
     */
    public Map<String, Map<String, Integer>> addPersonaTags(Map<String, Map<String, Integer>> personaContainerMap, String personaTags, String key) {
        try {
            List<String> userPersonaList = AppUtils.splitToList(personaTags);
            if (userPersonaList != null && userPersonaList.size() > 0) {
                Map<String, Integer> userMap = personaContainerMap.get(key);
                for (String tag : userPersonaList) {
                    if (!TextUtils.isEmpty(tag)) {
                        tag = tag.toLowerCase();
                        if (userMap.containsKey(tag)){//存在数量加1
                            int num = userMap.get(tag);
                            userMap.put(tag, num + 1);
                        } else {// 不存在数量则设为1
                            userMap.put(tag, 1);
                        }
                    }
                }
                personaContainerMap.put(key,userMap);
            }
        } catch (Exception e) {
            AdLog.error(logTag+"parsePersona is error:" + e.getMessage());
        }
        return personaContainerMap;
    }


    /**
     * 配置空值不过滤
     */
    public boolean matchesPkgIn(String currentPkgename,TaskTactics taskTactics){
        // An empty pkgname_in accepts every package. Otherwise the current package must exactly
        // equal one entry in the list.
        boolean matchResult = true;
        String pkgnameIn = taskTactics.getPkgname_in();
        if(!TextUtils.isEmpty(pkgnameIn)) {
            List<String> pkgnameInList = AppUtils.splitToList(pkgnameIn);
            if (pkgnameInList != null && pkgnameInList.size() > 0) {
                if (!pkgnameInList.contains(currentPkgename)){
                    matchResult = false;
                }
            }
        }
        return matchResult;
    }

    /**
     * 配置空值不过滤
     */
    public boolean matchesPkgOut(String currentPkgename,TaskTactics taskTactics){
        // An empty pkgname_out accepts every package. Otherwise a current package equal to any
        // entry in the list is rejected.
        boolean matchResult = true;
        String pkgnameOut = taskTactics.getPkgname_out();
        if(!TextUtils.isEmpty(pkgnameOut)){
            List<String> pkgnameOutList = AppUtils.splitToList(pkgnameOut);
            if (pkgnameOutList != null && pkgnameOutList.size() > 0) {
                if (pkgnameOutList.contains(currentPkgename)){
                    matchResult = false;
                }
            }
        }
        return matchResult;
    }

}
