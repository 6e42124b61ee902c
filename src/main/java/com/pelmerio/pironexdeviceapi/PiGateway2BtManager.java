/*
 * Runs a Bluetooth LE firmware update on a gateway by writing command packets to one GATT
 * characteristic and reading its status back. performOTAUpdate chains the steps through nested
 * callbacks: connect, unlock, read status, send two info packets, start and wait for the erase,
 * stream the blocks, validate, then end. Every step goes through controlDeviceUpdate, which builds
 * the packet for an UpdateCommand, while readUpdateState decodes the status bytes into a
 * BtDeviceUpdateState. One shared instance holds the device, key, callback and progress fields,
 * and each step checks the cancelAction flag before it goes on.
 */
package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Constants.PI_DEVICE_UPDATE_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.DeviceUpdateCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.UpdateStateResponse;
import com.pelmerio.pironexdeviceapi.Interfaces.WorkDone;

import java.util.Arrays;
import java.util.List;

/**
 * Lazily created single instance whose fields carry the state of the update in progress, so a
 * second performOTAUpdate call replaces the device, key and callback of the first.
 */
@SuppressWarnings("unused")
public class PiGateway2BtManager {
    /**
     * Characteristic UUIDs on the gateway; all update commands and status reads use the OTA one,
     * and controlDevice uses the control one.
     */
    private final static String BT_STATUS_CHARACTERISTIC_ADDRESS ="0000F002-0000-1000-8000-00805f9b34fb";
    private final static String BT_OTA_CHARACTERISTIC_ADDRESS ="0000F004-0000-1000-8000-00805f9b34fb";
    private final static String BT_AUTH_CHARACTERISTIC_ADDRESS ="0000F003-0000-1000-8000-00805f9b34fb";
    private final static String BT_CONTROL_CHARACTERISTIC_ADDRESS ="0000F001-0000-1000-8000-00805f9b34fb";

    /**
     * Instance returned by getBtUpdateManager, created on first use.
     */
    private static PiGateway2BtManager mThis;

    /**
     * Upper bound in bytes for one firmware block; each block is opened by eStartBlock and closed
     * by eEndBlock with its CRC.
     */
    private static final int blockSize = 2048;

    /**
     * Key sent with eUnlockUpdate; set by performOTAUpdate and read when the unlock packet is
     * built.
     */
    String deviceUpdateKey;
    DeviceUpdateCallback deviceUpdateCallback;

    /**
     * Largest slice of a block sent in one eBlockData write. It is static and is overwritten with
     * the size the device reports in its status before any data is sent.
     */
    private static int blockDataPortionSize = 128;

    PiDeviceManager piDeviceManager=null;

    PiDevice piDevice =null;

    Object deviceInteraction=new Object();

    /**
     * Total firmware length; sendUpdateBlock uses it to turn the remaining byte count into an
     * offset and a percentage.
     */
    private Integer updateFileSize=0;

    /**
     * Start time of the current block, used only for the elapsed time in the end-of-block message.
     */
    long from=0;

    long blockUpdateCounter=0;

    /**
     * Set by stopUpdate, cancelAction and cancelRetryControlAction, and reset only when
     * performOTAUpdate starts. While it is set, controlDeviceUpdate fails at once and each stage
     * callback reports a canceled state instead of going on.
     */
    private boolean cancelAction =false;

    /**
     * Decoded form of the OTA status read: six flag bits from status byte 1 and the maximum data
     * portion size from bytes 2 to 5, as filled in by readUpdateState.
     */
    public class BtDeviceUpdateState
    {
        boolean unlocked;
        boolean updateStarted;
        boolean busy;
        boolean error;
        boolean erased;
        boolean validateFinished;

        int maxBlockPortionSize;

        public boolean isUnlocked() {
            return unlocked;
        }

        public void setUnlocked(boolean unlocked) {
            this.unlocked = unlocked;
        }

        public boolean isUpdateStarted() {
            return updateStarted;
        }

        public void setUpdateStarted(boolean updateStarted) {
            this.updateStarted = updateStarted;
        }

        public boolean isBusy() {
            return busy;
        }

        public void setBusy(boolean busy) {
            this.busy = busy;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public boolean isErased() {
            return erased;
        }

        public void setErased(boolean erased) {
            this.erased = erased;
        }

        public boolean isValidateFinished() {
            return validateFinished;
        }

        public void setValidateFinished(boolean validateFinished) {
            this.validateFinished = validateFinished;
        }

        public int getMaxBlockPortionSize() {
            return maxBlockPortionSize;
        }

        public void setMaxBlockPortionSize(int maxBlockPortionSize) {
            this.maxBlockPortionSize = maxBlockPortionSize;
        }
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static PiGateway2BtManager getBtUpdateManager(){
        if(mThis==null)
            mThis=new PiGateway2BtManager();
        return mThis;
    }

    /**
     * Entry point for a full update. Each stage runs in the callback of the one before, reports
     * errors or cancellation through onActionDone, and stops the chain there. Only the final
     * eEndUpdate success reports PI_DEVICE_UPDATE_STATE_DONE. crc32 is sent masked to its low 32
     * bits, and updateType is sent as a single byte.
     */
    public void performOTAUpdate(PiDevice device, long crc32,String     updateKey,byte[] firmware,int updateType,DeviceUpdateCallback onActionDone)
    {
        piDevice =device;
        deviceUpdateKey=updateKey;
        cancelAction=false;
        deviceUpdateCallback =onActionDone;
        // Connection is tried with 3 retries on device errors, so there are at most 4 connect
        // attempts.
        connectToDevice(device, (actionState, message) -> {
            if(cancelAction){
                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"connecting device canceled", 0);
                return;
            }
            if(ACTION_STATE.ACTION_STATE_OK!=actionState)
                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"connecting device failed. reason: " + actionState, 0);
            else
            {
                // high priority for BT update
                device.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // unlock update
                controlDeviceUpdate(UpdateCommand.eUnlockUpdate, null, (success, data) -> {
                    if(cancelAction){
                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Connecting device canceled.", 0);
                        return;
                    }
                    if(!success)
                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Unlocking device update failed.", 0);
                    else
                    {
                        // Pause of 500 ms between the unlock write and the first status read; it
                        // blocks whichever thread delivered the unlock callback.
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        // read update status
                        readUpdateState((updateState, readOk) -> {
                            if(cancelAction){
                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Connecting device canceled.", 0);
                                return;
                            }
                            if(!readOk)
                            {
                                // send update start error
                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Reading device's update state failed.", 0);
                            }
                            else {
                                // The portion size reported by the device becomes the static
                                // blockDataPortionSize that sendUpdateBlockData slices by.
                                int maxBlockSize = updateState.getMaxBlockPortionSize();
                                blockDataPortionSize=maxBlockSize;
                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Max block data portion size:" + blockDataPortionSize,  0);
                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Reading actual update success", 0);
                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Start sending update infos  ... ", 0);
                                // send info data
                                List<Long> infoData=Arrays.asList(Long.valueOf(updateType),(long)0,(long)0, (long)firmware.length,0xffffffffL&crc32,(long)0,(long)0);
                                // The info list is [updateType, 0, 0, firmware length, CRC, 0, 0],
                                // matching the field order of the eSendUpdateInfoPart1 packet.
                                // This call uses the retrying overload: up to 11 attempts, 10 000
                                // ms apart.
                                controlDeviceUpdate(UpdateCommand.eSendUpdateInfoPart1, infoData, (success1, data1) -> {
                                    if(cancelAction){
                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Canceling sending update info.", 0);
                                        return;
                                    }
                                    if (!success1) {
                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Error sending update info.", 0);
                                    } else {
                                        // Second info packet carrying a fixed name string, cut to
                                        // 19 characters by the packet builder.
                                        controlDeviceUpdate(UpdateCommand.eSendUpdateInfoPart2, "FancyFirmwareName", (success2, data2) -> {
                                            if(cancelAction){
                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Canceling sending update info.", 0);
                                                return;
                                            }
                                            if (!success2) {
                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Error sending update info 2.", 0);
                                            } else {
                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Starting update.", 0);
                                                // eStartUpdate reports success only after
                                                // checkEraseState sees the erase finish, so data
                                                // sending begins on erased flash.
                                                controlDeviceUpdate(UpdateCommand.eStartUpdate, null, (success3, data3) -> {
                                                    if(cancelAction){
                                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Canceling update.", 0);
                                                        return;
                                                    }
                                                    if (!success3) {
                                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Error starting update.", 0);
                                                    } else {
                                                        // Streams the whole firmware block by block; the
                                                        // callback fires once after every block is done or
                                                        // on the first block that gives up.
                                                        sendUpdateData(firmware, (success4, data4) -> {
                                                            if(cancelAction){
                                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Canceled.", 0);
                                                                return;
                                                            }
                                                            if (!success4) {
                                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Sending update date failed.", 0);
                                                            } else {
                                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_VALIDATING,"Validating udpate.", 0);
                                                                // force=false makes validateUpdate send
                                                                // eValidateUpdate first and then poll the status.
                                                                validateUpdate((success5, data5) -> {
                                                                    if(cancelAction){
                                                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,"Canceled.", 0);
                                                                        return;
                                                                    }
                                                                    if (!success5) {
                                                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Validating update fails.", 0);
                                                                    }
                                                                    else
                                                                    {
                                                                        onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Finalize update.", 0);
                                                                        // No cancel check at this stage, so the end command
                                                                        // is sent whatever cancelAction holds at this point.
                                                                        controlDeviceUpdate(UpdateCommand.eEndUpdate, null, (success6, data6) -> {
                                                                            if(!success6) {
                                                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR,"Finalize update failed.", 0);
                                                                            }
                                                                            else
                                                                            {
                                                                                onActionDone.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE,"Finalize update failed.", 0);
                                                                            }
                                                                        });
                                                                    }
                                                                },false);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }

                                }, 10, 10_000);
                            }
                        }, false);
                    }
                });
            }
        },3);
    }

    /**
     * Sets the flag only; stages in progress notice it at their next callback, and no command is
     * sent to the device.
     */
    public void stopUpdate()
    {
        cancelAction =true;
    }


    /**
     * Reuses an existing connection when the stored device has the same Bluetooth address and is
     * connected; if the stored device differs, it is disconnected first. Only
     * ACTION_STATE_DEVICE_ERROR triggers a retry, and each retry calls this method again with
     * numRetries lowered by one. When called from performOTAUpdate, piDevice already holds the
     * same device, so only the connected check applies.
     */
    private void connectToDevice(PiDevice device,ActionResultCallback onActionDone,Integer numRetries)
    {
        if(device==null)
        {
            onActionDone.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR,null);
            return;
        }
        // if connecting device already connected
        if(piDevice!=null) {
            // device changed
            if (!piDevice.getBluetoothAddress().equals(device.getBluetoothAddress()))
                piDevice.disconnect();
            else {
                // Same address and already connected: reports success without a new connect.
                if (piDevice.isConnected()) {
                    onActionDone.onActionDone(ACTION_STATE.ACTION_STATE_OK,null);
                    return;
                }
            }
        }
        // From here the new device is the one every later command writes to.
        piDevice=device;
        if(device==null)
            onActionDone.onActionDone(ACTION_STATE.ACTION_STATE_BLUETOOTH_OFF,null);
        else {
            try {
                device.connect((actionState, message) -> {
                    if (actionState == ACTION_STATE.ACTION_STATE_OK)
                    {
                        onActionDone.onActionDone(actionState,null);
                    }
                    else {
                        // A null numRetries or a count of 0 means no more retries, and the failure
                        // is reported as a device error.
                        if ( actionState == ACTION_STATE.ACTION_STATE_DEVICE_ERROR && numRetries!=null && numRetries>0)
                            connectToDevice(device, onActionDone, numRetries-1);
                        else
                        {
                            onActionDone.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR,null);
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception thrown by connect is reported as Bluetooth being off.
                onActionDone.onActionDone(ACTION_STATE.ACTION_STATE_BLUETOOTH_OFF,null);
            }
        }
    }

    /**
     * Records the total length and starts the block loop with the whole firmware remaining and no
     * retries used.
     */
    private void sendUpdateData(byte[] firmware,WorkDone onWorkDone) {
        updateFileSize=firmware.length;
        sendUpdateBlock(firmware, updateFileSize,  (success, data) -> onWorkDone.onWorkDone(success,null),0);
    }


    /**
     * byteCounter is the number of bytes still to send, so the block offset is updateFileSize -
     * byteCounter. Example with 5000 bytes: the blocks are offset 0 with 2048 bytes, offset 2048
     * with 2048, and offset 4096 with 904. The progress reported is 0, 40 and 81 in turn, then 100
     * when the counter reaches 0.
     */
    private void sendUpdateBlock(byte[] firmware, int byteCounter, WorkDone callback, int retryCounter) {

        // Progress percentage is reported before every block and once more at completion, using
        // integer division.
        deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,null, (updateFileSize- byteCounter)*100/updateFileSize);
        if (byteCounter <= 0) {

            deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"All bytes transferred!", 0);
            callback.onWorkDone(true, null);
            return;
        }
        deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Sending block... byteCounter:" + byteCounter, 0);
        deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Bytes transferred: " + (updateFileSize - byteCounter),0);
        from=System.currentTimeMillis();
        blockUpdateCounter=0;
        // eStartBlock tells the device the offset and length of the block about to be sent.
        controlDeviceUpdate(UpdateCommand.eStartBlock, Arrays.asList(updateFileSize - byteCounter, Math.min(blockSize, byteCounter)), (success, data) -> {
            if (!success) {
                deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"error starting block", 0);
                callback.onWorkDone(false, null);
            } else {
                // The block is copied out so that sendUpdateBlockData and its CRC work on exactly
                // this block's bytes.
                int bytesToSend = Math.min(byteCounter, blockSize);
                byte[] updateData = new byte[bytesToSend];
                System.arraycopy(firmware, updateFileSize - byteCounter, updateData, 0, updateData.length);
                sendUpdateBlockData(updateData, updateData.length, (succ, blockData) -> {
                    // A canceled transfer reports the canceled state and never invokes callback,
                    // so the chain in performOTAUpdate ends here.
                    if(cancelAction) {
                        deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,null, 0);
                        return;
                    }
                    if (succ) {
                            sendUpdateBlock(firmware, byteCounter-updateData.length, callback, 0);
                    } else {
                        // A failed block is resent from its start, eStartBlock included. With
                        // retryCounter 0 to 4 that allows 5 attempts before the whole transfer
                        // fails.
                        if(retryCounter>3)
                            callback.onWorkDone(false,null);
                        else
                        sendUpdateBlock(firmware, byteCounter, callback,retryCounter+1);
                    }
                });
            }
        });
    }

    /**
     * Sends one block in slices of blockDataPortionSize, recursing with updateBytes reduced by
     * each slice. Once nothing remains, it sends the block's CRC with eEndBlock. Example: a
     * 2048-byte block with a portion size of 128 takes 16 eBlockData writes, then one eEndBlock.
     */
    private void sendUpdateBlockData(byte[] updateData, int updateBytes, WorkDone  callback) {
        if (updateBytes <= 0) {
            // CRC covers the whole block, not the last slice, and is masked to an unsigned 32-bit
            // value for the little-endian packet.
            Long crcCalculation = (long) 0xffffffffL & (long) PiTools.calcCrc32Gateway(updateData);
            controlDeviceUpdate(UpdateCommand.eEndBlock, crcCalculation, (succ, data) -> {
                deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"End block data. Success: " + succ+
                        "time: "+(System.currentTimeMillis()-from)+"ms", 0);
                callback.onWorkDone(succ,null);
            });
        } else {
            // Slice offset is block length minus bytes remaining, so slices go out in order from
            // the start of the block.
            int bytesToSend = Math.min(updateBytes, blockDataPortionSize);
            byte[] updateBlockData = new byte[bytesToSend];
            // The last slice can be shorter than the portion size, for example 904 bytes sent as
            // seven slices of 128 and one of 8.
            System.arraycopy(updateData, (updateData.length - updateBytes), updateBlockData, 0, updateBlockData.length);
            controlDeviceUpdate(UpdateCommand.eBlockData, updateBlockData, (success, data) -> {
                if(cancelAction) {
                    deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED,null, 0);
                    return;
                }
                if (!success) {
                    callback.onWorkDone(false,null);
                } else {
                        sendUpdateBlockData(updateData,updateBytes-updateBlockData.length,callback);
                }
            });
        }
    }


    /**
     * Retrying wrapper around the single-shot overload. It tries once at each retryCounter value
     * from the given number down to 0, so a count of 10 means 11 attempts. Failures are retried
     * after retryDelay milliseconds on the main looper, and cancellation or an exhausted count
     * reports failure.
     */
    private void controlDeviceUpdate(final UpdateCommand updateCommand, Object additionalData, final WorkDone callback, int retryCounter, int retryDelay) {
        if(cancelAction) {
            callback.onWorkDone(false, piDevice);
            return;
        }
        if (retryCounter >= 0) {
            // This three-argument call resolves to the single-shot overload, which sends the
            // command once.
            controlDeviceUpdate(updateCommand, additionalData, (success, data) -> {
                if (!success) {
                    if (controlDeviceRetryHandler == null) {
                        controlDeviceRetryHandler = new Handler(Looper.getMainLooper());
                    }
                    // Only the most recent pending retry is kept in the field, which is what
                    // cancelRetryControlAction removes.
                    controlDeviceRetryRunnable=()->controlDeviceUpdate(updateCommand, additionalData, callback, retryCounter - 1, retryDelay);
                    controlDeviceRetryHandler.postDelayed(controlDeviceRetryRunnable, retryDelay);
                } else {
                    callback.onWorkDone(true, piDevice);
                }
            });
        } else {
            callback.onWorkDone(false, piDevice);
        }
    }

    /**
     * Retry runnable and handler shared by all retrying commands; the handler is created on first
     * use on the main looper.
     */
    Runnable controlDeviceRetryRunnable=null;
    Handler controlDeviceRetryHandler=null;

    /**
     * Builds the packet for one command, writes it to the OTA characteristic, and maps the write
     * result to callback. The first byte selects the command: 0x01 unlock, 0x02 status, 0x03 and
     * 0x04 info parts, 0x05 start update, 0x06 start block, 0x07 block data, 0x08 end block, 0x09
     * validate. End update is a fixed five-byte packet. Multi-byte fields are little-endian.
     */
    private void controlDeviceUpdate(final UpdateCommand updateCommand, Object additionalData, final WorkDone callback) {
        if (piDevice == null) {
            if (callback != null)
                callback.onWorkDone(false, null);
            return;
        }
        byte[] data;
        switch (updateCommand) {
            case eUnlockUpdate:
            {
                // Unlock packet: opcode followed by the key's UTF-8 bytes; failure to encode is
                // reported as a failed command.
                data = new byte[deviceUpdateKey.length() + 1];
                data[0] = 0x01;
                try {
                    byte[] secretBytes = deviceUpdateKey.getBytes("UTF8");
                    System.arraycopy(secretBytes, 0, data, 1, secretBytes.length);
                } catch (Exception e) {
                    if (callback != null)
                        callback.onWorkDone(false, null);
                    return;
                }
            }break;
            case eEndUpdate:
                data = new byte[]{0x0a, (byte) 0xd6, 0x32, (byte) 0x80, 0x70};
                break;
            // Status request packet; its write result is not checked in the write callback, so
            // readUpdateState goes on to the read even if this write fails.
            case eReadStatus:
                data = new byte[1];
                data[0] = 0x02;
                break;
            case eSendUpdateInfoPart1:
            {
                List<Long> updInfo = (List<Long>) additionalData;
                // 20-byte info packet: byte 1 is the update type, bytes 2-5 and 6-9 are the second
                // and third list values, 10-13 the firmware length, 14-17 the CRC, and 18 and 19
                // the low bytes of the last two values. For example, a length of 5000 (0x1388)
                // gives bytes 10-13 as 0x88, 0x13, 0x00, 0x00.
                data= new byte[20];
                data[0]=(byte)0x03;
                data[1]=(byte)(updInfo.get(0)&0xff);
                data[2]=(byte)(updInfo.get(1)&0xff);
                data[3]=(byte)((updInfo.get(1)&0xff00)>>8);
                data[4]=(byte)((updInfo.get(1)&0xff0000)>>16);
                data[5]=(byte)((updInfo.get(1)&0xff000000L)>>24);
                data[6]=(byte)(updInfo.get(2)&0xff);
                data[7]=(byte)((updInfo.get(2)&0xff00)>>8);
                data[8]=(byte)((updInfo.get(2)&0xff0000)>>16);
                data[9]=(byte)((updInfo.get(2)&0xff000000L)>>24);
                data[10]=(byte)(updInfo.get(3)&0xff);
                data[11]=(byte)((updInfo.get(3)&0xff00)>>8);
                data[12]=(byte)((updInfo.get(3)&0xff0000)>>16);
                data[13]=(byte)((updInfo.get(3)&0xff000000L)>>24);
                //crc
                data[14]=(byte)(updInfo.get(4)&0xff);
                data[15]=(byte)((updInfo.get(4)&0xff00)>>8);
                data[16]=(byte)((updInfo.get(4)&0xff0000)>>16);
                data[17]=(byte)((updInfo.get(4)&0xff000000L)>>24);
                data[18]=(byte)(updInfo.get(5)&0xff);
                data[19]=(byte)(updInfo.get(6)&0xff);
            }
            break;
            case eSendUpdateInfoPart2:
            {
                // Name packet of fixed length 19: opcode, then the name bytes; bytes not filled by
                // the name stay zero.
                data = new byte[19];
                data[0] = 0x04;
                String firmwareName = (String) additionalData;
                if (firmwareName.length() > 19)
                    firmwareName = firmwareName.substring(0, 19);
                try {
                    byte[] firmwareNameBytes = firmwareName.getBytes("UTF-8");
                    System.arraycopy(firmwareNameBytes, 0, data, 1, firmwareName.length());
                } catch (Exception ex) {
                    if (callback != null)
                        callback.onWorkDone(false, null);
                    return;
                }
            }
            break;
            case eStartUpdate:
                data = new byte[1];
                data[0] = 0x05;
                break;
            case eStartBlock:
            {

                // Block header: bytes 1-4 are the block offset and bytes 5-8 the block length. For
                // example, offset 2048 (0x800) is written as 0x00, 0x08, 0x00, 0x00.
                List<Integer> blockInfo = (List<Integer>) additionalData;
                data = new byte[9];
                data[0] = 0x6;
                data[1] = (byte) ((blockInfo.get(0)) & 0xff);
                data[2] = (byte) (((blockInfo.get(0)) & 0xff00) >> 8);
                data[3] = (byte) (((blockInfo.get(0)) & 0xff0000) >> 16);
                data[4] = (byte) (((blockInfo.get(0)) & 0xff000000L) >> 24);
                data[5] = (byte) ((blockInfo.get(1)) & 0xff);
                data[6] = (byte) (((blockInfo.get(1)) & 0xff00) >> 8);
                data[7] = (byte) (((blockInfo.get(1)) & 0xff0000) >> 16);
                data[8] = (byte) (((blockInfo.get(1)) & 0xff000000L) >> 24);
            }
            break;
            case eBlockData:
            {
                // Slice packet: opcode followed by the raw firmware bytes of the slice.
                byte[] updateData = (byte[]) additionalData;
                data = new byte[1 + updateData.length];
                data[0] = (byte) 0x07;
                System.arraycopy(updateData, 0, data, 1, updateData.length);
            }
            break;
            case eEndBlock:
            {
                // End-of-block packet: opcode followed by the block CRC, lowest byte first.
                Long crcCalculation = (Long) additionalData;
                data = new byte[5];
                data[0] = (byte) 0x08;
                data[1] = (byte) (crcCalculation & 0xff);
                data[2] = (byte) ((crcCalculation & 0xff00) >> 8);
                data[3] = (byte) ((crcCalculation & 0xff0000) >> 16);
                data[4] = (byte) ((crcCalculation & 0xff000000L) >> 24);
            }
            break;
            case eValidateUpdate:
            {
                data = new byte[1];
                data[0] = (byte)0x09;
            }
            break;
            default:
                if (callback != null)
                    callback.onWorkDone(false, null);
                return;
        }
        // With a null callback the write is sent with no completion handler.
        piDevice.writeCharacteristic(BT_OTA_CHARACTERISTIC_ADDRESS, data, callback == null ? null : (piDevice, message, actionOk) -> {
            // A failed write fails the command, except for eReadStatus, whose failure falls
            // through to the success handling.
            if (!actionOk && UpdateCommand.eReadStatus != updateCommand) {
                if (callback != null)
                    callback.onWorkDone(false, null);
            } else {
                switch (updateCommand) {
                    case eBlockData:
                    case eEndBlock:
                    case eUnlockUpdate:
                    case eReadStatus:
                    case eSendUpdateInfoPart1:
                    case eSendUpdateInfoPart2:
                        if(callback!=null)
                            callback.onWorkDone(true,null);
                        break;
                    case eStartBlock:{
                        if(callback!=null)
                            callback.onWorkDone(true,null);
                    }
                    break;
                        // same right now
                    case eValidateUpdate:
                    case eEndUpdate:
                    {
                        if(callback!=null)
                            callback.onWorkDone(true,null);
                    }
                    break;
                    // starting the update erases the flash, wait until it is done
                    case eStartUpdate:
                        // Start update only succeeds once the erase poll finishes; the first poll
                        // sends a status request, and later polls read directly.
                        checkEraseState((success, result) -> {
                            if (callback != null)
                                callback.onWorkDone(success, null);
                        }, false);
                        break;
                    default:
                        if (callback != null)
                            callback.onWorkDone(false, null);
                        break;
                }
            }
        });

    }



    /**
     * Polls the status until the device is not busy and has erased without error (success), or is
     * not busy with the error bit set (failure). Otherwise it sleeps 500 ms and polls again with
     * force=true. A failed read or an interrupted sleep also ends in failure. There is no count
     * limit on the polling.
     */
    private void checkEraseState(WorkDone callback,boolean force)
    {
        readUpdateState((updateState, readOk) -> {
            if (!readOk)
            {
                deviceUpdateCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_INFO,"Check erase state failed", 0);
                callback.onWorkDone(false,null);
            }
            else
            {
                // Busy, or idle without the erased or error bit: neither branch matches, so
                // polling continues.
                if (!updateState.isBusy() && updateState.isErased() && !updateState.isError())
                    callback.onWorkDone(true,null);
                else if (!updateState.isBusy() && updateState.isError()) {
                    callback.onWorkDone(false,null);
                } else {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception ex){ callback.onWorkDone(false,null);return;}
                    checkEraseState(callback,true);
                }
            }
        }, force);
    }

    /**
     * Sends eValidateUpdate once, when force is false, and then polls the status. It succeeds when
     * the device is not busy and validation finished without error, and fails when validation
     * finished with the error bit set. Any other state sleeps 500 ms and polls again with
     * force=true, which reads directly.
     */
    private void validateUpdate(WorkDone  callback,boolean force)
    {
        UpdateStateResponse response=(updateState, readOk)->{
            if(!readOk)
            {
                callback.onWorkDone(false,null);
            }
            else {
                if (!updateState.isBusy() && updateState.isValidateFinished() && !updateState.isError())
                    callback.onWorkDone(true,null);
                else if (updateState.isValidateFinished() && updateState.isError())
                    callback.onWorkDone(false,null);
                else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        callback.onWorkDone(false,null);
                        return;
                    }
                    validateUpdate(callback,true);
                }
            }
        };
        if(force)
            readUpdateState(response, true);
        else
        {
            // The first status read after the validate command also sends eReadStatus, since force
            // is false here.
            controlDeviceUpdate(UpdateCommand.eValidateUpdate,null,(success,data)->{
                if(!success)
                    callback.onWorkDone(false,false);
                else
                {
                    readUpdateState(response,force);
                }
            });
        }

    }


    /**
     * Read-modify-write of the control characteristic. It reads the current bytes, changes the bit
     * selected by command, stamps the current Unix time in seconds into bytes 2-5 little-endian,
     * and writes the whole array back. data.get(0) chooses whether the flag is set or cleared, for
     * the commands that toggle a flag.
     */
    private void controlDevice(final ControlCommand command, List<Integer> data, final WorkDone callback)
    {
        if(piDevice==null)
            return;
        piDevice.readCharacteristic(BT_CONTROL_CHARACTERISTIC_ADDRESS, (piDevice, message, actionOk,byteData) -> {
            if(!actionOk) {
                callback.onWorkDone(false, this.piDevice);
            }
            else
            {
                int length = byteData.length;
                switch (command) {
                    case eCheckUpdate:
                        // The check-update flag lives in byte 10, so a shorter read fails the
                        // command without writing.
                        if (length > 10) {
                            if (data.get(0) != 0)
                                byteData[10] |= 1;
                            else
                                byteData[10] &= (~1);
                        } else {
                            callback.onWorkDone(false, this.piDevice);
                            return;
                        }
                        break;
                    case eDevicePowerOff:
                        // Power-off and reboot only set their bits (6 and 7 of byte 0); they never
                        // clear them.
                        byteData[0] |= (1<<6);
                        break;
                    case eDeviceReboot:
                        byteData[0] |= (1<<7);
                        break;
                    case eForceLte:
                        if (data.get(0) != 0)
                            byteData[0] |= (1<<4);
                        else
                            byteData[0] &= ~(1<<4);
                        break;
                    case eSkipWait:
                        if (data.get(0) != 0)
                            byteData[0] |= (1<<3);
                        else
                            byteData[0] &= ~(1<<3);
                        break;
                    default:
                        callback.onWorkDone(false, this.piDevice);
                        return;
                }
                // Seconds since the epoch fit in an int, and only the low 32 bits are written.
                int unixTime  = (int)(System.currentTimeMillis() / 1000);
                byteData[2] = (byte) unixTime;
                byteData[3] = (byte) (unixTime >> 8);
                byteData[4] = (byte) (unixTime >> 16);
                byteData[5] = (byte) (unixTime >> 24);
                this.piDevice.writeCharacteristic(BT_CONTROL_CHARACTERISTIC_ADDRESS, byteData, (device, message1, actionOk1) -> {
                    if(callback!=null)
                        callback.onWorkDone(actionOk1, this.piDevice);
                });
            }
        });
    }

    /**
     * When forced is false, it first writes the status request command and reads only if that
     * succeeds. When forced is true, it reads the OTA characteristic directly. Polling loops use
     * the forced form after their first read.
     */
    private void  readUpdateState(final UpdateStateResponse callback,Boolean forced)
    {
        if(piDevice==null)
        {
            callback.onResult(null,false);
            return;
        }
        PiDevice.PiBtReadCallback btReadCallback = (device, message, actionOk, byteData) -> {
            if(!actionOk)
                callback.onResult(null,false);
            else
            {
                BtDeviceUpdateState updateState=new BtDeviceUpdateState();
                // Status byte 1 bits, from bit 0 upward: unlocked, update started, busy, error,
                // erased, validation finished.
                updateState.setUnlocked((byteData[1] & 1) != 0);
                updateState.setUpdateStarted((byteData[1] & 2) != 0);
                updateState.setBusy((byteData[1] & 4) != 0);
                updateState.setError((byteData[1] & 8) != 0);
                updateState.setErased((byteData[1] & 16) != 0);
                updateState.setValidateFinished((byteData[1] & 32) != 0);
                // Bytes 2-5 form a little-endian value; the masks drop the sign extension of Java
                // bytes. For example, bytes 0x80, 0x00, 0x00, 0x00 give 128, not -128.
                updateState.setMaxBlockPortionSize((byteData[2] & 0xff) | ((byteData[3] << 8) & 0xff00) |
                                ((byteData[4] << 16) & 0xff0000) |
                                ((byteData[5] << 24 )& 0xff000000));
                callback.onResult(updateState,true);

            }};
        if(forced)
            piDevice.readCharacteristic(BT_OTA_CHARACTERISTIC_ADDRESS, btReadCallback);
        else
        {
            controlDeviceUpdate(UpdateCommand.eReadStatus,null,(success,data)->{
                if(!success)
                    callback.onResult(null,false);
                else
                    piDevice.readCharacteristic(BT_OTA_CHARACTERISTIC_ADDRESS, btReadCallback);
            });
        }
    }

    /**
     * Selects which flag controlDevice changes in the control characteristic.
     */
    enum ControlCommand {
        eSkipWait,
        eForceLte,
        eDevicePowerOff,
        eDeviceReboot,
        eCheckUpdate
    }

    /**
     * Each constant maps to one packet layout in controlDeviceUpdate.
     */
    enum UpdateCommand {
        eUnlockUpdate,
        eReadStatus,
        eStartUpdate,
        eSendUpdateInfoPart1,
        eSendUpdateInfoPart2,
        eStartBlock,
        eBlockData,
        eEndBlock,
        eValidateUpdate,
        eEndUpdate
    }

    public interface DeviceAction {
        void onDone(boolean success);
    }

    public interface DeviceActionData {
        void onDone(boolean success, Object data);
    }


    /**
     * Always sets the cancel flag; only when sendCancelCommand is true does it also write the
     * cancel packet, and onCancelDone is called only on that path.
     */
    public void cancelAction(boolean sendCancelCommand,final WorkDone onCancelDone){
        cancelAction =true;
        if(sendCancelCommand) {
                cancelOtaUpdate(onCancelDone);
        }
    }

    /**
     * Sets the cancel flag and drops the pending delayed retry, so a waiting retrying command
     * never fires again. A retry already running still sees the flag and fails.
     */
    public void cancelRetryControlAction() {
        cancelAction = true;
        if(controlDeviceRetryHandler!=null && controlDeviceRetryRunnable!=null)
            controlDeviceRetryHandler.removeCallbacks(controlDeviceRetryRunnable);
    }

    /**
     * Writes a fixed two-byte packet to the OTA characteristic. The write result, or false if the
     * write throws, is passed to onCancelDone. With no device stored, nothing is written and
     * onCancelDone is not called.
     */
    private void cancelOtaUpdate(final WorkDone onCancelDone)
    {
        if(piDevice!=null) {
            byte[] data=new byte[2];
            data[0]=0x8;
            data[1]=0x8;
            try {
                piDevice.writeCharacteristic(BT_OTA_CHARACTERISTIC_ADDRESS, data, (piDevice, message, actionOk) -> {
                    if (onCancelDone != null)
                        onCancelDone.onWorkDone(actionOk,null);
                });
            } catch (Exception ex) {
                if (onCancelDone != null)
                    onCancelDone.onWorkDone(false,null);
            }
        }
    }
}
