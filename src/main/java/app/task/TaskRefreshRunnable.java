package app.task;

/**
 * Posted with a delay to close the task dialog. Any exception is logged, not rethrown.
 */
class TaskRefreshRunnable implements Runnable{
    final  OfferModuleManager offerModuleManager;
    TaskRefreshRunnable(OfferModuleManager offerModuleManager) {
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
