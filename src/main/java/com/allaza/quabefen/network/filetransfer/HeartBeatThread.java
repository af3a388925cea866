/*
 * Every ten seconds asks the FileManagerHandler to heartbeat its pending transfers, and stops
 * itself once the handler reports none pending; finish sets the same stop flag from outside.
 */
package com.allaza.quabefen.network.filetransfer;

public class HeartBeatThread extends Thread {
    private FileManagerHandler fileManagerHandler;
    private boolean end = false;

    public HeartBeatThread(FileManagerHandler fileManagerHandler) {
        this.fileManagerHandler = fileManagerHandler;
    }

    @Override
    public void start(){
        super.start();
    }

    public void reset(){
        end = false;
    }

    @Override
    public void run() {
        while (!end) {
            fileManagerHandler.sendHeartBeatToPendingTransfers();
            // After finish here, the thread still sleeps ten seconds before the loop sees the
            // flag.
            if (fileManagerHandler.getSizeOfPendingTransfers() == 0){
                finish();
            }

            try {
                sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void finish(){
        end = true;
    }
}
