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

	public boolean isTemplateExist(String fileName) {
		try {
			String templateDir = Constants2.templateDir;
			File file = new File(templateDir + File.separator + fileName);
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
            TaskLogger.e(tag + " existTemplate is error:" + e.getMessage());
		}
		return false;
	}

	/**
	 * get the template short name
	 * 
	 * @param taskBranchBean
	 * @return
	 */
	public String getTemplateName(TaskBranchBean taskBranchBean) {
		String templateName = "";
		try {
			String detail = taskBranchBean.getDetail_templet();
			if (!TextUtils.isEmpty(detail) && detail.contains(".zip")) {
				String[] split = detail.split(".zip");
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
	public List<TaskBean> downloadBranchTemplates(List<TaskBean> taskBeans) {
		try {
			if ( taskBeans != null && taskBeans.size() > 0) {
                TaskLogger.d(tag +" downBranchTemplate");
				for (TaskBean taskBean : taskBeans) {
					boolean templateExist = false;
					List<TaskBranchBean> taskBranchBeans = taskBean
							.getTaskContentBean().getTaskBranchBeans();
					if (taskBranchBeans != null && taskBranchBeans.size() > 0) {
						
						for (TaskBranchBean taskBranchBean : taskBranchBeans) {

							String templateName = getTemplateName(taskBranchBean);
							if (!TextUtils.isEmpty(templateName)) {
								boolean existTemplate = isTemplateExist(templateName);
								if (!existTemplate) {
									templateExist = true;
									downloadBranchTemplate(taskBean,
											taskBranchBean);
								}
							}
						}
					}


					if (!templateExist
							&& TaskBean.TaskState.INACTIVITY.equals(taskBean
									.getTaskState())) {
						taskBean.setTaskState(TaskBean.TaskState.ACTIVITY);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskBeans;
	}

	public void downloadBranchTemplate(TaskBean taskBean,
			TaskBranchBean taskBranchBean) {
		try {

			boolean templateDownState = taskBranchBean.isDownTemplate();

			String templateName = getTemplateName(taskBranchBean);
			if (TextUtils.isEmpty(templateName)) {
				if (!templateDownState) {
                    TaskLogger.d(tag+" template is null,update task branch template state is true, taskId:"+taskBean.getId());
					markBranchTemplateDownloaded(taskBean, taskBranchBean);
				}
			} else {
				boolean existTemplate = isTemplateExist(templateName);
				if (!existTemplate) {// if not exist,start to downTemplate
                    TaskLogger.d(tag+" start to down task branch template:"+templateName+", taskId:"+taskBean.getId());
					TaskDownManager.getInstance().downTemplate(taskBean,
							taskBranchBean);
				} else {
					if (!templateDownState) {
                        TaskLogger.d(tag+" "+templateName+" is exist,update task branch template download state is true, taskId:"+taskBean.getId());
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
	public String getTemplateUrl(TaskBranchBean taskBranchBean) {
		String url = "";
		try {
            url = "http://"+Constants2.host + "/res"+ File.separator + "task" + File.separator
                    + taskBranchBean.getDetail_templet();// detail_template
		} catch (Exception e) {
			e.printStackTrace();
		}
        TaskLogger.d(tag+" template url:"+url);
		return url;
	}

	public void markBranchTemplateDownloaded(TaskBean taskBean,
			TaskBranchBean taskBranchBean) {
		try {
			TaskContentBean taskContentBean = taskBean.getTaskContentBean();
			TaskBranchBean.BranchIndex index = taskBranchBean.getIndex();
			List<TaskBranchBean> taskBranchBeans = taskContentBean
					.getTaskBranchBeans();

			for (TaskBranchBean taskBranchBean2 : taskBranchBeans) {
				if (index.equals(taskBranchBean2.getIndex())) {
					taskBranchBean2.setDownTemplate(true);
                    //update config template state
					TaskStorage.updateTaskState(taskBean);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

			String oldTemplateName = SdkStorage.prefs
					.getString("oldTemplateName");
			String oldTemplateVersion = SdkStorage.prefs
					.getString("oldTemplateVersion");

            TaskLogger.d(tag+" newTemplateVersion:"+newTemplateVersion+"  oldTemplateVersion:"+oldTemplateVersion+"  newTemplateName:"+newTemplateName +"  oldTemplateTName:"+oldTemplateName);

			boolean templateExist = TaskTemplateManager.getInstance()
					.isTemplateExist(newTemplateName);

			if (!TextUtils.isEmpty(newTemplateVersion)) {
				newTemplateVersion = newTemplateVersion.trim();
			}
			if (templateExist && (!(newTemplateVersion.equals(oldTemplateVersion)))) {
                TaskLogger.d(tag+" update template by version is difference");
				TaskTemplateManager.getInstance().saveTemplateInfo(
						newTemplateVersion, newTemplateName);
				downloadDefaultTemplate(newTemplateName);
				return true;
			} else if (!(newTemplateVersion.equals(oldTemplateVersion))) {
                TaskLogger.d(tag+" "+newTemplateName+" is not exist, and template version is difference, start to down");
				TaskTemplateManager.getInstance().saveTemplateInfo(
						newTemplateVersion, newTemplateName);
				downloadDefaultTemplate(newTemplateName);
				return true;
			} else if (newTemplateVersion.equals(oldTemplateVersion) && !(templateExist = isTemplateExist(oldTemplateName))) {
                TaskLogger.d(tag+" "+oldTemplateName+" is not exist, and template version is same, start to down old template");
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
		String dir = Constants2.templateDir;
		return dir;
	}

	/**
	 * save the zip file
	 * 
	 * @param templateData
	 * @param taskBranchBean
	 * @return
	 */
	public File saveZipTemplate(TemplateData templateData,
			TaskBranchBean taskBranchBean) {
		FileOutputStream fos = null;
		try {
			String templateDir = getTemplateDir();
			File dir = new File(templateDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			String template = taskBranchBean.getDetail_templet();

			File templateFile = new File(dir, template);

			if (!isInsideDir(dir, templateFile)) {
				TaskLogger.e(tag + " saveZipTemplate invalid template name:" + template);
				return null;
			}

			fos = new FileOutputStream(templateFile);
			fos.write(templateData.content);
			fos.flush();
            TaskLogger.d(tag +" save template success");
			return templateFile;

		} catch (Exception e) {
			e.printStackTrace();
            TaskLogger.e(tag + " saveZipTemplate is error:" + e.getMessage());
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

	
	
	public void saveTemplateInfo(String newTemplateVersion, String newTemplateName) {
		try {

			SdkStorage.prefs.put("newTemplateName",
					(Object) newTemplateName);
			SdkStorage.prefs.put("newTemplateVersion",
					(Object) newTemplateVersion);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
	public void backupNewTemplateInfo() {
		try {

			String newTemplateName = SdkStorage.prefs
					.getString("newTemplateName");
			String newTemplateVersion = SdkStorage.prefs
					.getString("newTemplateVersion");

			SdkStorage.prefs.put("oldTemplateName",
					(Object) newTemplateName);
			SdkStorage.prefs.put("oldTemplateVersion",
					(Object) newTemplateVersion);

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
			if (!TextUtils.isEmpty(oldTemplateName)) {
				String deletePath = TaskTemplateManager.getInstance()
						.getTemplateDir()
						+ File.separator
						+ oldTemplateName;
				
				AppUtils2.deleteFile(deletePath);
				
                TaskLogger.d(tag +" delete old default template success:"+oldTemplateName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void deleteZipTemplate(TaskBranchBean taskBranchBean) {
		try {
			
			String template = taskBranchBean.getDetail_templet();
			String path = getTemplateDir() + File.separator + template;
			File file = new File(path);
			if (!isInsideDir(new File(getTemplateDir()), file)) {
				return;
			}
			if (file.exists()) {
				file.delete();
			}
            TaskLogger.d(tag +" delete zipTemplate success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private boolean isInsideDir(File dir, File file) throws IOException {
		return file.getCanonicalPath().startsWith(
				dir.getCanonicalPath() + File.separator);
	}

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

					if ("p".equals(AppUtils2.getFileType(zipFileName))) {
						String nameWithoutExt = AppUtils2
								.getFileNameWithoutExt(zipFileName);
						zipFileName = nameWithoutExt + "." + "htm";
					}

					
					File templateFile = new File(templateDir + zipFileName);

					// skip entries that would land outside the template directory
					if (!templateFile.getCanonicalPath().startsWith(
							new File(templateDir).getCanonicalPath() + File.separator)) {
						continue;
					}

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
								continue;
							}
						}
						FileOutputStream fos = new FileOutputStream(templateFile);
						int count = 0;
						byte[] buffer = new byte[1024];
						while ((count = inputStream.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
						fos.flush();
						fos.close();
					}
					
				}
				
				inputStream.close();
				isSuccess = true;

			}
            TaskLogger.d(tag +" unZip template success");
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

			TaskBean bean = new TaskBean();
			bean.setDefaultTask(true);
			bean.setId("1000000");
            TaskBranchBean branchBean = new TaskBranchBean();
            branchBean.setDetail_templet(templateName + ".zip");
            branchBean.setIndex(TaskBranchBean.BranchIndex.INDEX1);

            ArrayList<TaskBranchBean> branchBeans = new ArrayList<TaskBranchBean>();
            branchBeans.add(branchBean);

            TaskContentBean contentBean = new TaskContentBean();
            contentBean.setTaskBranchBeans(branchBeans);

            bean.setTaskContentBean(contentBean);

            ArrayList<TaskBean> beans = new ArrayList<TaskBean>();
            beans.add(bean);

            TaskDownManager.getInstance().downTemplate(bean, branchBean);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
