/*
 * Describes one offer as a serializable bean. It holds the offer's own title, icon and promotion
 * media, and the target app it points to: package name, id, feature string, icon, direct uri, and
 * store and web addresses. It also holds the texts shown for that app and the list of TaskBranch
 * steps that make up the offer. Every method is a plain getter or setter, and no value is derived,
 * checked or defaulted, so each field starts as null or false until its setter runs.
 */
package app.task;

import java.io.Serializable;
import java.util.List;

/**
 * 任务 实体
 */
public class TaskOffer implements Serializable {
    /**
     * 任务名称
     */
    private String title;
    /**
     * 任务ICON
     */
    private String icon;
    /**
     * 任务 副标题
     */
    private String icon_tips;
    /**
     * 任务目标应用APP推广标题
     */
    private String promote;
    /**
     * promote_img and promote_video sit beside promote and are returned exactly as stored, with no
     * check that either one is present.
     */
    private String promote_img;
    /**
     * 推广视频
     */
    private String promote_video;

    /**
     * 任务目标应用APP描述
     */
    private String sdesc;
    /**
     * 任务类型
     */
    private String tasktype;
    /**
     * 目标应用APP 特征码
     */
    private String target_feature;
    /**
     * 目标应用APP PKGNAME
     */
    private String target_pkgname;
    /**
     * 目标应用APP ICON
     */
    private String target_icon;
    /**
     * 目标应用APP ID
     */
    private String target_id;
    /**
     * 目标应用APP 直接跳转地址
     */
    private String uri;
    /**
     * 目标应用APP 下载应用商店地址
     */

    private String appstore_uri;
    /**
     * appstore and appstoreName are kept next to appstore_uri but are separate strings; setting
     * one does not change the others.
     */
    private String appstore;
    private String appstoreName;
    /**
     * 跳转URL
     */
    private String webUrl;
    /**
     * 跳转浏览器名称
     */
    private String browser;
    private String pubaccount;
    /**
     * 目标应用APP 标题
     */
    private String offer_title;
    /**
     * 目标应用APP 副标题
     */
    private String offer_sdesc;
    /**
     * 目标应用APP 详情
     */
    private String offer_ldesc;
    /**
     * Defaults to false, so isRunByWebView reports false unless setRunByWebView(true) has been
     * called.
     */
    private boolean isRunByWebView;

    /**
     * appstore_uri is separate from uri and webUrl; each address is stored on its own, and none
     * falls back to another when it is null.
     */
    public String getAppstore_uri() {
        return appstore_uri;
    }

    public void setAppstore_uri(String appstore_uri) {
        this.appstore_uri = appstore_uri;
    }

    public boolean isRunByWebView() {
        return isRunByWebView;
    }

    public void setRunByWebView(boolean runByWebView) {
        isRunByWebView = runByWebView;
    }



    /**
     * The steps of this offer. The list stays null, not empty, until setTaskBranchBeans runs, so
     * callers must check for null before iterating.
     */
    private List<TaskBranch> taskBranchBeans;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon_tips() {
        return icon_tips;
    }

    public void setIcon_tips(String icon_tips) {
        this.icon_tips = icon_tips;
    }

    /**
     * 详情有关的内容：APP推广标题
     */
    public String getPromote() {
        return promote;
    }

    public void setPromote(String promote) {
        this.promote = promote;
    }

    public String getPromote_img() {
        return promote_img;
    }

    public void setPromote_img(String promote_img) {
        this.promote_img = promote_img;
    }

    public String getPromote_video() {
        return promote_video;
    }

    public void setPromote_video(String promote_video) {
        this.promote_video = promote_video;
    }

    public String getSdesc() {
        return sdesc;
    }

    public void setSdesc(String sdesc) {
        this.sdesc = sdesc;
    }

    public String getTasktype() {
        return tasktype;
    }

    public void setTasktype(String tasktype) {
        this.tasktype = tasktype;
    }

    public String getTarget_feature() {
        return target_feature;
    }

    public void setTarget_feature(String target_feature) {
        this.target_feature = target_feature;
    }

    public String getTarget_pkgname() {
        return target_pkgname;
    }

    public void setTarget_pkgname(String target_pkgname) {
        this.target_pkgname = target_pkgname;
    }

    public String getTarget_icon() {
        return target_icon;
    }

    public void setTarget_icon(String target_icon) {
        this.target_icon = target_icon;
    }

    public String getTarget_id() {
        return target_id;
    }

    public void setTarget_id(String target_id) {
        this.target_id = target_id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * webUrl and browser are stored independently; this class does not pair them or check that a
     * browser name comes with a URL.
     */
    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getAppstore() {
        return appstore;
    }

    public void setAppstore(String appstore) {
        this.appstore = appstore;
    }

    public String getAppstoreName() {
        return appstoreName;
    }

    public void setAppstoreName(String appstoreName) {
        this.appstoreName = appstoreName;
    }



    public List<TaskBranch> getTaskBranchBeans() {
        // Returns the stored list itself, so any change a caller makes to it shows up in this
        // offer.
        return taskBranchBeans;
    }

    /**
     * Keeps the caller's list reference rather than a copy; the parameter name differs from the
     * field, but it holds the same TaskBranch steps.
     */
    public void setTaskBranchBeans(List<TaskBranch> taskDetailBeans) {
        this.taskBranchBeans = taskDetailBeans;
    }

    public String getOffer_title() {
        return offer_title;
    }

    public void setOffer_title(String offer_title) {
        this.offer_title = offer_title;
    }

    public String getOffer_sdesc() {
        return offer_sdesc;
    }

    public void setOffer_sdesc(String offer_sdesc) {
        this.offer_sdesc = offer_sdesc;
    }

    public String getOffer_ldesc() {
        return offer_ldesc;
    }

    public void setOffer_ldesc(String offer_ldesc) {
        this.offer_ldesc = offer_ldesc;
    }

    public String getPubaccount() {
        return pubaccount;
    }

    public void setPubaccount(String pubaccount) {
        this.pubaccount = pubaccount;
    }
}
