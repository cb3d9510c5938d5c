/*
 * Closes the task dialog through the TaskManager singleton when run.
 */
package app.task;

/**
 * Posted with a delay to close the task dialog. Any exception is logged, not rethrown.
 */
class CloseDialogRunnable implements Runnable{
    final  OfferModuleManager offerModuleManager;
    CloseDialogRunnable(OfferModuleManager offerModuleManager) {
        this.offerModuleManager = offerModuleManager;
    }

    @Override
    public void run() {
        try {
            TaskManager.getInstance().closeDialog();
        } catch (Exception e){
            AdLog.logException(e);
        }
    }
}
