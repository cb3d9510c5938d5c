/*
 * Holds a task's targeting rules as serializable strings, read by TaskPersonaManager.isTaskShown.
 * They cover an expression condition, a category, an age, tag lists, keywords and package rules,
 * and each is matched there against persona counts or the host package name.
 */
package app.task;

import java.io.Serializable;

/**
 * 任务 战略 实体
 */
public class TaskTactics implements Serializable{
    /**
     * 条件
     */
    private String condition;
    /**
     * 年龄分布
     */
    private String age;
    /**
     * 性别, 男，女，男女
     */
    private String sex;
    /**
     * 标签
     */
    private String tags;
    /**
     * 排除标签
     */
    private String ban_tags;
    /**
     * 必含标签
     */
    private String exist_tags;
    /**
     * category, key_words and the tag fields are stored without parsing and passed as raw strings
     * to the PersonaManager matching calls.
     */
    private String category;
    private String key_words;
    /**
     * isTaskShown does not read these two directly; it passes the whole TaskTactics to
     * matchesPkgIn and matchesPkgOut.
     */
    private String pkgname_in;
    private String pkgname_out;

    /**
     * A null or empty condition means no condition check; a non-empty one is evaluated as an
     * expression by isTaskShown.
     */
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getBan_tags() {
        return ban_tags;
    }

    public void setBan_tags(String ban_tags) {
        this.ban_tags = ban_tags;
    }

    public String getExist_tags() {
        return exist_tags;
    }

    public void setExist_tags(String exist_tags) {
        this.exist_tags = exist_tags;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKey_words() {
        return key_words;
    }

    public void setKey_words(String key_words) {
        this.key_words = key_words;
    }

    public String getPkgname_in() {
        return pkgname_in;
    }

    public void setPkgname_in(String pkgname_in) {
        this.pkgname_in = pkgname_in;
    }

    public String getPkgname_out() {
        return pkgname_out;
    }

    public void setPkgname_out(String pkgname_out) {
        this.pkgname_out = pkgname_out;
    }

}
