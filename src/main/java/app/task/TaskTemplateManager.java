/*
 * Manages the zip templates behind task pages, stored under Constants.templateDir. It finds
 * missing templates, hands downloads to TaskDownManager, saves and unpacks the downloaded zips,
 * and records progress. A branch's detail_templet value such as a.zip names the zip file, and
 * without .zip it gives the short name whose presence in the directory isTemplateExist checks.
 * Branch download flags are persisted through TaskPoolManager. The default page template's name
 * and version live in AppContext.prefs under new* and old* keys. Each public method catches its
 * own exceptions and falls back to false, an empty string, null or doing nothing.
 */
package app.task;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class TaskTemplateManager {
	private static TaskTemplateManager instance = new TaskTemplateManager();
    private String tag = "TaskTemplateManager";
	public static TaskTemplateManager getInstance() {
		return instance;
	}

	/**
	 * Checks for an entry named exactly fileName, with no extension added, so callers pass the
	 * short name from getTemplateName.
	 */
	public boolean isTemplateExist(String fileName) {
		try {
			String templateDir = Constants.templateDir;
			File file = new File(templateDir + File.separator + fileName);
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
            AdLog.e(tag + " existTemplate is error:" + e.getMessage());
		}
		return false;
	}

	/**
	 * get the template short name
	 * 
	 * @param taskBranchBean
	 * @return
	 */
	public String getTemplateName(TaskBranch taskBranchBean) {
		// Keeps the text before the first .zip: a.zip gives a. A value that is empty or has no
		// .zip gives "", which callers treat as having no template.
		String templateName = "";
		try {
			String detail = taskBranchBean.getDetail_templet();
			if (!TextUtils.isEmpty(detail) && detail.contains(".zip")) {
				String[] split = detail.split("\\.zip");
				if (split != null && split.length > 0) {
					templateName = split[0];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateName;
	}

	
	public String getTemplateNameFromUrl(String templateUrl) {
		String templateName = "";
		try {
			if (!TextUtils.isEmpty(templateUrl)) {
				String substring = templateUrl
						.substring(templateUrl.lastIndexOf("/"));
				templateName = substring.substring(1,
						substring.lastIndexOf("."));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateName;
	}

	/**
	 * download the missing branch templates of the tasks
	 * 
	 * @param taskBeans
	 * @return the same list of tasks
	 */
	public List<TaskInfo> downloadBranchTemplates(List<TaskInfo> taskBeans) {
		// For each task, every branch whose short name is not on disk starts a download. A task
		// with no content throws, which ends the loop for all remaining tasks, but the list is
		// still returned.
		try {
			if ( taskBeans != null && taskBeans.size() > 0) {
                AdLog.d(tag +" downBranchTemplate");
				for (TaskInfo taskBean : taskBeans) {
					boolean templateExist = false;
					List<TaskBranch> taskBranchBeans = taskBean
							.getTaskContentBean().getTaskBranchBeans();
					if (taskBranchBeans != null && taskBranchBeans.size() > 0) {
						
						for (TaskBranch taskBranchBean : taskBranchBeans) {

							String templateName = getTemplateName(taskBranchBean);
							if (!TextUtils.isEmpty(templateName)) {
								boolean existTemplate = isTemplateExist(templateName);
								if (!existTemplate) {
									// Set when at least one branch of this task needed a download.
									templateExist = true;
									downloadBranchTemplate(taskBean,
											taskBranchBean);
								}
							}
						}
					}


					// An INACTIVITY task becomes ACTIVITY only when no branch started a download
					// in this pass. A task still waiting stays inactive until a later pass finds
					// all its templates present.
					if (!templateExist
							&& TaskInfo.TaskState.INACTIVITY.equals(taskBean
									.getTaskState())) {
						taskBean.setTaskState(TaskInfo.TaskState.ACTIVITY);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskBeans;
	}

	public void downloadBranchTemplate(TaskInfo taskBean,
			TaskBranch taskBranchBean) {
		try {

			// The flag is updated only when it is still false, so repeated calls on a finished
			// branch persist nothing.
			boolean templateDownState = taskBranchBean.isDownTemplate();

			String templateName = getTemplateName(taskBranchBean);
			// With no template to fetch, the branch counts as done at once.
			if (TextUtils.isEmpty(templateName)) {
				if (!templateDownState) {
                    AdLog.d(tag+" template is null,update task branch template state is true, taskId:"+taskBean.getId());
					markBranchTemplateDownloaded(taskBean, taskBranchBean);
				}
			} else {
				boolean existTemplate = isTemplateExist(templateName);
				if (!existTemplate) {// if not exist,start to downTemplate
                    AdLog.d(tag+" start to down task branch template:"+templateName+", taskId:"+taskBean.getId());
					TaskDownManager.getInstance().downTemplate(taskBean,
							taskBranchBean);
				} else {
					if (!templateDownState) {
                        AdLog.d(tag+" "+templateName+" is exist,update task branch template download state is true, taskId:"+taskBean.getId());
						markBranchTemplateDownloaded(taskBean, taskBranchBean);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the url of the template
	 * 
	 * @param taskBranchBean
	 * @return
	 */
	public String getTemplateUrl(TaskBranch taskBranchBean) {
		String url = "";
		try {
            url = "http://"+Constants.host + "/res"+ File.separator + "task" + File.separator
                    + taskBranchBean.getDetail_templet();// detail_template
		} catch (Exception e) {
			e.printStackTrace();
		}
        AdLog.d(tag+" template url:"+url);
		return url;
	}

	public void markBranchTemplateDownloaded(TaskInfo taskBean,
			TaskBranch taskBranchBean) {
		try {
			TaskOffer taskContentBean = taskBean.getTaskContentBean();
			// Branches are matched by index within the task's own list, so the flag lands on the
			// task's entry even when taskBranchBean is a separate object. If no index matches,
			// nothing is marked or persisted.
			TaskBranch.IndexType index = taskBranchBean.getIndex();
			List<TaskBranch> taskBranchBeans = taskContentBean
					.getTaskBranchBeans();

			for (TaskBranch branch : taskBranchBeans) {
				if (index.equals(branch.getIndex())) {
					branch.setDownTemplate(true);
                    //update config template state
					TaskPoolManager.updateTaskState(taskBean);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads cfg.adtype_ctrl.task_page_template_url and task_page_template_version from the
	 * response. A missing cfg or adtype_ctrl throws, and the method returns false. optString
	 * yields "" for an absent version, so the equals calls below never see null.
	 */
	public boolean checkTemplateUpdate(JSONObject rspJson) {
		try {
			JSONObject cfg = rspJson.optJSONObject("cfg");
			JSONObject adtype_ctrl = cfg
					.optJSONObject("adtype_ctrl");
			String task_page_template_url = adtype_ctrl
					.optString("task_page_template_url");

			String newTemplateName = TaskTemplateManager.getInstance()
					.getTemplateNameFromUrl(task_page_template_url);
			String newTemplateVersion = adtype_ctrl
					.optString("task_page_template_version");

			String oldTemplateName = AppContext.prefs
					.getString("oldTemplateName");
			String oldTemplateVersion = AppContext.prefs
					.getString("oldTemplateVersion");

            AdLog.d(tag+" newTemplateVersion:"+newTemplateVersion+"  oldTemplateVersion:"+oldTemplateVersion+"  newTemplateName:"+newTemplateName +"  oldTemplateTName:"+oldTemplateName);

			boolean templateExist = TaskTemplateManager.getInstance()
					.isTemplateExist(newTemplateName);

			if (!TextUtils.isEmpty(newTemplateVersion)) {
				newTemplateVersion = newTemplateVersion.trim();
			}
			// The first two branches act alike: a different version always records the new name
			// and version and downloads the template. Whether the template is on disk only changes
			// the log message.
			if (templateExist && (!(newTemplateVersion.equals(oldTemplateVersion)))) {
                AdLog.d(tag+" update template by version is difference");
				TaskTemplateManager.getInstance().saveTemplateInfo(
						newTemplateVersion, newTemplateName);
				downloadDefaultTemplate(newTemplateName);
				return true;
			} else if (!(newTemplateVersion.equals(oldTemplateVersion))) {
                AdLog.d(tag+" "+newTemplateName+" is not exist, and template version is difference, start to down");
				TaskTemplateManager.getInstance().saveTemplateInfo(
						newTemplateVersion, newTemplateName);
				downloadDefaultTemplate(newTemplateName);
				return true;
			} else if (newTemplateVersion.equals(oldTemplateVersion) && !(templateExist = isTemplateExist(oldTemplateName))) {
                AdLog.d(tag+" "+oldTemplateName+" is not exist, and template version is same, start to down old template");
				TaskTemplateManager.getInstance().saveTemplateInfo(
						oldTemplateVersion, oldTemplateName);
				downloadDefaultTemplate(oldTemplateName);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public String getTemplateDir() {
		return Constants.templateDir;
	}

	/**
	 * save the zip file
	 * 
	 * @param templateData
	 * @param taskBranchBean
	 * @return
	 */
	public File saveZipTemplate(TemplateData templateData,
			TaskBranch taskBranchBean) {
		FileOutputStream fos = null;
		try {
			String templateDir = getTemplateDir();
			File dir = new File(templateDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			// detail_templet is used as the file name inside the directory. A value such as
			// ../x.zip resolves outside it, fails the check below, and null is returned without
			// writing.
			String template = taskBranchBean.getDetail_templet();

			File templateFile = new File(dir, template);

			if (!isInsideDir(dir, templateFile)) {
				AdLog.e(tag + " saveZipTemplate invalid template name:" + template);
				return null;
			}

			fos = new FileOutputStream(templateFile);
			fos.write(templateData.content);
			fos.flush();
            AdLog.d(tag +" save template success");
			return templateFile;

		} catch (Exception e) {
			e.printStackTrace();
            AdLog.e(tag + " saveZipTemplate is error:" + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	
	
	/**
	 * Writes only the new* keys. checkTemplateUpdate compares against the old* keys, so a recorded
	 * version stays pending, and repeated checks keep returning true, until backupNewTemplateInfo
	 * copies it over.
	 */
	public void saveTemplateInfo(String newTemplateVersion, String newTemplateName) {
		try {

			AppContext.prefs.put("newTemplateName",
					newTemplateName);
			AppContext.prefs.put("newTemplateVersion",
					newTemplateVersion);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	public void backupNewTemplateInfo() {
		try {

			String newTemplateName = AppContext.prefs
					.getString("newTemplateName");
			String newTemplateVersion = AppContext.prefs
					.getString("newTemplateVersion");

			AppContext.prefs.put("oldTemplateName",
					newTemplateName);
			AppContext.prefs.put("oldTemplateVersion",
					newTemplateVersion);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Delete the old template
	 * @param oldTemplateName
	 */
	public void deleteOldTemplate(String oldTemplateName) {
		try {
			// The empty check keeps deletePath from being the template directory itself followed
			// by a separator.
			if (!TextUtils.isEmpty(oldTemplateName)) {
				String deletePath = TaskTemplateManager.getInstance()
						.getTemplateDir()
						+ File.separator
						+ oldTemplateName;
				
				AppUtils.deleteFile(deletePath);
				
                AdLog.d(tag +" delete old default template success:"+oldTemplateName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void deleteZipTemplate(TaskBranch taskBranchBean) {
		try {
			
			String template = taskBranchBean.getDetail_templet();
			String path = getTemplateDir() + File.separator + template;
			File file = new File(path);
			if (!isInsideDir(new File(getTemplateDir()), file)) {
				return;
			}
			// A file that is already gone is not an error; the success log runs either way.
			if (file.exists()) {
				file.delete();
			}
            AdLog.d(tag +" delete zipTemplate success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator makes sure a sibling such as /t2/a does not pass as inside /t.
		return file.getCanonicalPath().startsWith(
				dir.getCanonicalPath() + File.separator);
	}

	/**
	 * Unpacks every entry of the zip into the template directory. Returns true only when zipFile
	 * is non-null and all entries were read without an exception. A null zip returns false.
	 */
	public boolean unzipTemplate(File zipFile) {
		ZipInputStream inputStream = null;
		boolean isSuccess = false;
		try {
			if (zipFile != null) {
				String templateDir = getTemplateDir() + File.separator;

				inputStream = new ZipInputStream(new FileInputStream(zipFile));
				ZipEntry entry = null;

				while ((entry = inputStream.getNextEntry()) != null) {
					String zipFileName = entry.getName();

					// Entries whose type AppUtils reports as p are written with the extension htm
					// instead.
					if ("p".equals(AppUtils.getFileType(zipFileName))) {
						String nameWithoutExt = AppUtils
								.getFileNameWithoutExt(zipFileName);
						zipFileName = nameWithoutExt + "." + "htm";
					}

					
					File templateFile = new File(templateDir + zipFileName);

					// skip entries that would land outside the template directory
					if (!templateFile.getCanonicalPath().startsWith(
							new File(templateDir).getCanonicalPath() + File.separator)) {
						continue;
					}

					// Parents are created first because a file entry can come before, or without,
					// its directory entry.
					File parent = templateFile.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}

					if (entry.isDirectory()) {
						
						if (!templateFile.exists()) {
							templateFile.mkdirs();
						}
					} else {
						
						if (!templateFile.exists()) {
							try {
								templateFile.createNewFile();
							} catch (Exception e) {
								e.printStackTrace();
								// A file that cannot be created is skipped, and unpacking
								// continues with the next entry.
								continue;
							}
						}
						FileOutputStream fos = new FileOutputStream(templateFile);
						try {
							int count = 0;
							byte[] buffer = new byte[1024];
							// On a ZipInputStream, read returns -1 at the end of the current
							// entry, so this loop copies exactly one entry.
							while ((count = inputStream.read(buffer)) > 0) {
								fos.write(buffer, 0, count);
							}
							fos.flush();
						} finally {
							fos.close();
						}
					}
					
				}
				
				inputStream.close();
				isSuccess = true;

			}
            AdLog.d(tag +" unZip template success");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	private void downloadDefaultTemplate(String templateName) {
		try {

			// Builds a stand-alone default task with one INDEX1 branch, so TaskDownManager can
			// fetch the page template the same way as a branch template. Appending .zip means
			// getTemplateName maps the branch back to templateName: foo becomes foo.zip, then foo
			// again.
			TaskInfo bean = new TaskInfo();
			bean.setDefaultTask(true);
			bean.setId("1000000");
            TaskBranch branchBean = new TaskBranch();
            branchBean.setDetail_templet(templateName + ".zip");
            branchBean.setIndex(TaskBranch.IndexType.INDEX1);

            ArrayList<TaskBranch> branchBeans = new ArrayList<TaskBranch>();
            branchBeans.add(branchBean);

            TaskOffer contentBean = new TaskOffer();
            contentBean.setTaskBranchBeans(branchBeans);

            bean.setTaskContentBean(contentBean);

            ArrayList<TaskInfo> beans = new ArrayList<TaskInfo>();
            beans.add(bean);

            TaskDownManager.getInstance().downTemplate(bean, branchBean);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
