package com.BriteTor.Ta;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.Utils.Logout;

public class AudioController implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "Ta.AudioController";

    static final String kACTION_HEADSET_PLUG = Intent.ACTION_HEADSET_PLUG;

    /**
     * One instance drives the output and one the input. Pause and resume always go to both, input
     * first.
     */
    public interface GainControlImplementor {
        void setResume();
        void setPause();
        boolean isMute();
        void setMute(boolean bMute);
        float gain();
        void setGain(float gain);
    };

    private final GainControlImplementor audioOutputGainController_;
    private final GainControlImplementor audioInputGainController_;

    private final Context context_;
    /**
     * Main.getInstance() is read when the controller is constructed, not when audio changes.
     */
    private final SessionInfo mSessionInfo = Main.getInstance().getSessionInfo();
    private final TConfig tconfig = TConfig.getInstance();

    private HeadsetInfo headsetInfo = null;
    /**
     * Immutable snapshot of the last headset event. State is 0 or 1 and type is -1, 1 or 2, taken
     * from separate constant sets.
     */
    private static class HeadsetInfo {
        public static final int HEADSET_STATE_DISCONNECTED = 0;
        public static final int HEADSET_STATE_CONNECTED = 1;
        public static final int HEADSET_TYPE_UNKNOWN = -1;
        public static final int HEADSET_TYPE_WIRED = 1;
        public static final int HEADSET_TYPE_BLUETOOTH = 2;

        private final int mState;
        private final String mName;
        private final int mType;

        public HeadsetInfo(int type, String name, int state) {
            mType = type;
            mName = name;
            mState = state;
        }

        public int type() {
            return mType;
        }

        public String name() {
            return mName;
        }

        public int state() {
            return mState;
        }
    }

    /**
     * Inner class: it replaces the outer headsetInfo and calls the outer changeAudioStereoMode. It
     * exists only between setup() and release().
     */
    private class InOutAudioDeviceStateChangeReceiver extends BroadcastReceiver {
        static final String TAG = "AudioController.InOutAudioDeviceStateChangeReceiver";

        private static final int ROUTEPATH_TYPE_SPEAKER = 0;
        private static final int ROUTEPATH_TYPE_WIRED = 1;
        private static final int ROUTEPATH_TYPE_BLUETOOTH = 2;

        private BluetoothAdapterManager mBluetoothAdapterManager;
        private BluetoothHeadset mBluetoothHeadsetProfileProxy;
        private final Handler mDelayHandler = new Handler();

        // Holds ROUTEPATH_TYPE_SPEAKER or the AudioDeviceInfo type of the selected output
        private int mCurrentRoutePath = ROUTEPATH_TYPE_SPEAKER;

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(kACTION_HEADSET_PLUG);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

            context_.registerReceiver(this, filter);

            // Bluetooth setup and the initial headset check run 500 ms after registering. Until
            // then mBluetoothAdapterManager and the profile proxy are null. The proxy is filled in
            // later by the listener callbacks.
            mDelayHandler.postDelayed( ()-> {
                mBluetoothAdapterManager = new BluetoothAdapterManager(context_);
                mBluetoothAdapterManager.addListener(new BluetoothAdapterManager.IBluetoothAdapterManagerDelegate() {
                    @Override
                    public void connectedToProxy(BluetoothHeadset proxy) {
                        mBluetoothHeadsetProfileProxy = proxy;
                    }

                    @Override
                    public void disconnectedToProxy() {
                        mBluetoothHeadsetProfileProxy = null;
                    }
                });

                if (mBluetoothAdapterManager.hasEnableBluetooth()) {
                    mBluetoothAdapterManager.connectionToProxy();
                }

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // Without BLUETOOTH_CONNECT the initial headset check is skipped, but the proxy
                // connection above has already been requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(Main.getInstance().getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // An already connected headset is reported at startup only when its headset
                // profile is connected and SCO is available off call.
                if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    int bluetoothState = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                    if(bluetoothState == BluetoothProfile.STATE_CONNECTED) {
                        AudioManager audioManager = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);
                        if(audioManager.isBluetoothScoAvailableOffCall()) {
                            HeadsetInfo info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, "Bluetooth SCO", HeadsetInfo.HEADSET_STATE_CONNECTED);
                            updateHeadsetInfo(info);
                        }
                    }
                }

            }, 500);
        }

        /**
         * The proxy is closed only while Bluetooth is enabled. The receiver is always
         * unregistered, so this must follow register() or the platform throws.
         */
        public void unregister() {
            mDelayHandler.removeCallbacksAndMessages(null);
            if(mBluetoothHeadsetProfileProxy != null) {
                if (mBluetoothAdapterManager != null && mBluetoothAdapterManager.hasEnableBluetooth())
                    mBluetoothAdapterManager.disconnectProxy(mBluetoothHeadsetProfileProxy);
            }

            context_.unregisterReceiver(this);
        }

        /**
         * Case labels mix the small app constants 0, 1 and 2 with AudioDeviceInfo types. They must
         * stay distinct, or the switch will not compile.
         */
        private String routePathToString(int routeType) {
            switch(routeType) {
                case HeadsetInfo.HEADSET_TYPE_WIRED:          return "Normal wired headset";
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:      return "Wired headset";
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:   return "Wired headphones";
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:      return "Bluetooth sco";
                case ROUTEPATH_TYPE_BLUETOOTH:                return "Bluetooth headset";
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:     return "Bluetooth a2dp";
                case ROUTEPATH_TYPE_SPEAKER: return "Speaker";
            }
            return "Unknown";
        }

        private boolean changeRoutePath() {
            AudioManager audioManager = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);

            // With no headset reported yet, the route goes to the speaker and false is returned
            // even if the speaker was already the route, so the caller runs the stereo update
            // directly.
            if(headsetInfo == null) {
                mCurrentRoutePath = ROUTEPATH_TYPE_SPEAKER;
                tconfig.setConnectBluetooth(false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(true);
                return false;
            }

            int prevRoutePath = mCurrentRoutePath;
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            // A wired headset enters this branch whether it was plugged or unplugged, so the
            // device list alone decides its route. A Bluetooth headset enters only while connected
            // and otherwise falls back to a wired device or the speaker.
            if((headsetInfo.type() == HeadsetInfo.HEADSET_TYPE_BLUETOOTH && headsetInfo.state() == HeadsetInfo.HEADSET_STATE_CONNECTED)
                    || headsetInfo.type() == HeadsetInfo.HEADSET_TYPE_WIRED) {
                // The order of the device array decides the route. A Bluetooth SCO entry does not
                // end the loop, so a later A2DP or wired entry overrides it, while the first A2DP
                // or wired entry stops the scan. If none of these four types is present, the route
                // falls back to the speaker.
                mCurrentRoutePath = ROUTEPATH_TYPE_SPEAKER;
                for (AudioDeviceInfo device : devices) {
                    Logout.d(TAG, "device -> "+device.getType());
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        mCurrentRoutePath = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                        tconfig.setConnectBluetooth(true);
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                    } else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        mCurrentRoutePath = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;

                        // When A2DP was already the route, the SCO and speaker settings are not
                        // applied again; the scan still stops here.
                        if(prevRoutePath == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                            break;

                        tconfig.setConnectBluetooth(true);
                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(false);
                        break;
                    } else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        mCurrentRoutePath = AudioDeviceInfo.TYPE_WIRED_HEADSET;
                        tconfig.setConnectBluetooth(false);
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        audioManager.setSpeakerphoneOn(false);
                        break;
                    } else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        mCurrentRoutePath = AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
                        tconfig.setConnectBluetooth(false);
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                        audioManager.setSpeakerphoneOn(false);
                        break;
                    }
                }
                if (mCurrentRoutePath == ROUTEPATH_TYPE_SPEAKER) {
                    tconfig.setConnectBluetooth(false);
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setSpeakerphoneOn(true);
                }
            } else {
                mCurrentRoutePath = ROUTEPATH_TYPE_SPEAKER;
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        mCurrentRoutePath = device.getType();
                        break;
                    }
                }
                tconfig.setConnectBluetooth(false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(mCurrentRoutePath == ROUTEPATH_TYPE_SPEAKER);
            }

            // Only a real route change posts changeAudioStereoMode. An unchanged route returns
            // false, so the public changeRoutePath runs it right away instead.
            if(prevRoutePath == mCurrentRoutePath) {
                return false;
            }

            mDelayHandler.postDelayed(AudioController.this::changeAudioStereoMode, 500);
            return true;
        }

        /**
         * A null argument is ignored. Any other value replaces the stored headset info, but only a
         * Bluetooth or wired headset in the connected or disconnected state triggers a reroute.
         */
        public void updateHeadsetInfo(HeadsetInfo headsetInfo) {
            if(headsetInfo == null)
                return;

            AudioController.this.headsetInfo = headsetInfo;

            int isConnectOutputDevice = AudioController.this.headsetInfo.state();
            if(isConnectOutputDevice == HeadsetInfo.HEADSET_STATE_DISCONNECTED) {
                if(AudioController.this.headsetInfo.type() == HeadsetInfo.HEADSET_TYPE_BLUETOOTH || AudioController.this.headsetInfo.type() == HeadsetInfo.HEADSET_TYPE_WIRED)
                    changeRoutePath();
            } else if(isConnectOutputDevice == HeadsetInfo.HEADSET_STATE_CONNECTED) {
                if(AudioController.this.headsetInfo.type() == HeadsetInfo.HEADSET_TYPE_BLUETOOTH || AudioController.this.headsetInfo.type() == HeadsetInfo.HEADSET_TYPE_WIRED)
                    changeRoutePath();
            }
        }

        private String connectStateToString(int connectState) {
            switch(connectState) {
                case 1:
                    return "connected";
                case 2:
                    return "connecting";
                default:
                    break;
            }
            return "disconnected";
        }

        private void onReceiveSCOAudioStateUpdated(Intent intent) { // android.media.ACTION_SCO_AUDIO_STATE_UPDATED
            if(intent == null)
                return;

            // The default 900 matches no SCO state, so an intent without the extra changes
            // nothing. Intermediate states such as connecting are ignored too.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 900);
            int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, 900);

            HeadsetInfo info = null;
            if(state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, "Bluetooth SCO", HeadsetInfo.HEADSET_STATE_CONNECTED);
            } else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, "Bluetooth SCO", HeadsetInfo.HEADSET_STATE_DISCONNECTED);
            }

            if(info != null)
                updateHeadsetInfo(info);
        }

        private void onReceiveSCOAudioStateChanged(Intent intent) { // android.media.SCO_AUDIO_STATE_CHANGED
            if(intent == null)
                return;

            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 900);
            int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, 900);

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context_, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // A null proxy, before the delayed setup or after Bluetooth turned off, throws here
            // and is caught, so the event is dropped. The broadcast state and the proxy state must
            // agree before anything is reported.
            try {
                int deviceState = mBluetoothHeadsetProfileProxy.getConnectionState(device);
                HeadsetInfo info = null;
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && deviceState == BluetoothProfile.STATE_CONNECTED) {
                    info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, "Bluetooth SCO", HeadsetInfo.HEADSET_STATE_CONNECTED);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && deviceState == BluetoothProfile.STATE_DISCONNECTED) {
                    info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, "Bluetooth SCO", HeadsetInfo.HEADSET_STATE_DISCONNECTED);
                }

                if(info != null) {
                    updateHeadsetInfo(info);
                }
            } catch(Exception e) {
                Logout.e(TAG, "getConnectionState is fail cause : " + e);
            }
        }

        private void onReceiveHeadsetPlug(Intent intent) {
            if(intent == null)
                return;

            // A missing state extra reads as 0 and is treated as unplugged. The name may be null
            // and is stored as is.
            int state = intent.getIntExtra("state", 0); // 1 means plugged
            String name = intent.getStringExtra("name");
            int microphone = intent.getIntExtra("microphone", 0); // 1 if the headset has a microphone

            Logout.i(TAG, "## ACTION_HEADSET_PLUG receive - state : " + (state == 1 ? "plugged" : "unplugged") + " / name : " + name + " / microphone : " + microphone);

            HeadsetInfo info;
            if(state == 1) {
                info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_WIRED, name, HeadsetInfo.HEADSET_STATE_CONNECTED);
            } else {
                info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_WIRED, name, HeadsetInfo.HEADSET_STATE_DISCONNECTED);
            }

            updateHeadsetInfo(info);
        }

        private void onReceiveBluetoothAdapterStateChanged(Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

            // -1 marks a missing state extra, and such intents are ignored.
            if(state < 0)
                return;

            Logout.i(TAG, "## BluetoothAdapter.ACTION_STATE_CHANGED receive - state : " + state + " / previous : " + previousState);

            // Turning Bluetooth off only drops the proxy reference. Turning it on reconnects the
            // proxy 100 ms later.
            if(state == BluetoothAdapter.STATE_OFF) {
                mBluetoothHeadsetProfileProxy = null;
            } else if(state == BluetoothAdapter.STATE_ON) {
                mDelayHandler.postDelayed( ()-> {
                    if (mBluetoothAdapterManager.hasEnableBluetooth()) {
                        mBluetoothAdapterManager.connectionToProxy();
                    }
                }, 100);
            }
        }

        private void onReceiveBluetoothHeadsetConnectionStateChanged(Intent intent) {  // android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED
            final String[] state = {"disconnected", "connecting", "connected", "disconnecting"};
            int oldStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
            int newStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context_, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // The broadcast's new state is acted on only when the proxy reports the same state for
            // the device. Any exception, including one from a null proxy, is logged and the event
            // dropped.
            try {
                int deviceState = mBluetoothHeadsetProfileProxy.getConnectionState(device);

                if(newStatus == BluetoothHeadset.STATE_CONNECTED && deviceState == BluetoothProfile.STATE_CONNECTED) {
                    Logout.i(TAG, "## \ube14\ub8e8\ud22c\uc2a4 \ud5e4\ub4dc\uc14b \ud504\ub85c\ud30c\uc77c\uc5d0 \uc0c8\ub85c\uc6b4 \ub514\ubc14\uc774\uc2a4\uac00 \uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4. (name : " + device.getName() + ")");

                    HeadsetInfo info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, device.getName(), HeadsetInfo.HEADSET_STATE_CONNECTED);
                    updateHeadsetInfo(info);
                } else if (newStatus == BluetoothHeadset.STATE_DISCONNECTED && deviceState == BluetoothProfile.STATE_DISCONNECTED){
                    Logout.i(TAG, "## \ube14\ub8e8\ud22c\uc2a4 \ud5e4\ub4dc\uc14b \ud504\ub85c\ud30c\uc77c\uc5d0 \uc5f0\uacb0\ub41c \ub514\ubc14\uc774\uc2a4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");

                    HeadsetInfo info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, device.getName(), HeadsetInfo.HEADSET_STATE_DISCONNECTED);
                    updateHeadsetInfo(info);
                }
            } catch(Exception e) {
                Logout.e(TAG, "getConnectionState is fail cause : " + e);
            }
        }

        private void onReceiveBluetoothAdapterConnectionStateChanged(Intent intent) {
            final String[] state = {"disconnected", "connecting", "connected", "disconnecting"};
            int oldStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
            int newStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context_, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Same agreement rule as the headset profile handler: both states must match before an
            // update is sent.
            try {
                int deviceState = mBluetoothHeadsetProfileProxy.getConnectionState(device);

                if(newStatus == BluetoothHeadset.STATE_CONNECTED && deviceState == BluetoothProfile.STATE_CONNECTED) {
                    Logout.i(TAG, "## \ube14\ub8e8\ud22c\uc2a4 \ud5e4\ub4dc\uc14b \ud504\ub85c\ud30c\uc77c\uc5d0 \uc0c8\ub85c\uc6b4 \ub514\ubc14\uc774\uc2a4\uac00 \uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4. (name : " + device.getName() + ")");

                    HeadsetInfo info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, device.getName(), HeadsetInfo.HEADSET_STATE_CONNECTED);
                    updateHeadsetInfo(info);
                } else if (newStatus == BluetoothHeadset.STATE_DISCONNECTED && deviceState == BluetoothProfile.STATE_DISCONNECTED){
                    Logout.i(TAG, "## \ube14\ub8e8\ud22c\uc2a4 \ud5e4\ub4dc\uc14b \ud504\ub85c\ud30c\uc77c\uc5d0 \uc5f0\uacb0\ub41c \ub514\ubc14\uc774\uc2a4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");

                    HeadsetInfo info = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, device.getName(), HeadsetInfo.HEADSET_STATE_DISCONNECTED);
                    updateHeadsetInfo(info);
                }
            } catch(Exception e) {
                Logout.e(TAG, "getConnectionState is fail cause : " + e);
            }
        }

        private void onReceiveConnectionStateChangedConnected(Intent intent) { //  android.bluetooth.device.action.ACL_CONNECTED
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context_, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            Logout.i(TAG, "## receive BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED receive device : " + device.getName());

            // Only a connection reported by the headset proxy is acted on. A device connected at
            // the ACL level but not on the headset profile is ignored.
            try {
                int newStatus = mBluetoothHeadsetProfileProxy.getConnectionState(device);

                if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                    Logout.i(TAG, "## \ube14\ub8e8\ud22c\uc2a4 \ud574\ub4dc\uc14b \ud504\ub85c\ud30c\uc77c\uc5d0 \uc0c8\ub85c\uc6b4 \ub514\ubc14\uc774\uc2a4\uac00 \uc5f0\uacb0\ub418\uc5c8\uc2b5\ub2c8\ub2e4. (name : " + device.getName() + ")");


                    HeadsetInfo headsetInfo = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, device.getName(), HeadsetInfo.HEADSET_STATE_CONNECTED);
                    updateHeadsetInfo(headsetInfo);
                }
            } catch (Exception e) {
                Logout.e(TAG, "getConnectionState is fail cause : " + e);
            }
        }

        private void onReceiveConnectionStateChangedDisconnected(Intent intent) {  // android.bluetooth.device.action.ACL_DISCONNECTED
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context_, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            Logout.i(TAG, "## receive BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED receive device : " + device.getName());

            // Only a disconnection confirmed by the headset proxy is acted on; other states
            // reported by the proxy are ignored.
            try {
                int newStatus = mBluetoothHeadsetProfileProxy.getConnectionState(device);

                if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
                    Logout.i(TAG, "## \ube14\ub8e8\ud22c\uc2a4 \ud574\ub4dc\uc14b \ud504\ub85c\ud30c\uc77c\uc5d0 \uc5f0\uacb0\ub41c \ub514\ubc14\uc774\uc2a4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");

                    HeadsetInfo headsetInfo = new HeadsetInfo(HeadsetInfo.HEADSET_TYPE_BLUETOOTH, device.getName(), HeadsetInfo.HEADSET_STATE_DISCONNECTED);
                    updateHeadsetInfo(headsetInfo);
                }
            } catch (Exception e) {
                Logout.e(TAG, "getConnectionState fail cause : " + e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            // Except for the wired plug and adapter on/off actions, each action is handled after a
            // 500 ms or 1000 ms delay on a Handler bound to the creating thread's looper. The
            // captured intent is processed later, so the proxy state is read as of that moment,
            // not as of the broadcast.
            switch (action) {
                case kACTION_HEADSET_PLUG: // Wired In / Out
                    onReceiveHeadsetPlug(intent);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED: // Bluetooth On / Off
                    onReceiveBluetoothAdapterStateChanged(intent);
                    break;
                case "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED":
                    mDelayHandler.postDelayed(() -> onReceiveBluetoothHeadsetConnectionStateChanged(intent), 500);
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    mDelayHandler.postDelayed(() -> onReceiveBluetoothAdapterConnectionStateChanged(intent), 1000);
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    mDelayHandler.postDelayed(() -> onReceiveConnectionStateChangedConnected(intent), 500);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    mDelayHandler.postDelayed(() -> onReceiveConnectionStateChangedDisconnected(intent), 500);
                    break;
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                    mDelayHandler.postDelayed(() -> onReceiveSCOAudioStateUpdated(intent), 1000);
                    break;
                case AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED:
                    mDelayHandler.postDelayed(() -> onReceiveSCOAudioStateChanged(intent), 1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A duck only records a flag. The next gain then skips resuming the gain controllers, because
     * a duck never paused them. A transient loss pauses both. Gains are resumed only while the
     * main screen is not in the background, and any other focus change is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Logout.i(TAG, "onAudioFocusChange AUDIOFOCUS_GAIN");
                if (!TApplication.Companion.isMainInBackground() && !isDuck) {
                    doResumeAudioGain();
                }
                isDuck = false;
                // Every focus gain re-evaluates the output route, which needs the receiver that
                // setup() creates.
                mAudioDeviceStateChangeReceiver.changeRoutePath();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                isDuck = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                doPauseAudioGain();
                break;
        }
    }

    private boolean requestAudioFocus(int length_hint) {
        if(audioFocusGranted_) {
            return true;
        }

        final AudioManager audioManager = (AudioManager) context_.getSystemService(Context.AUDIO_SERVICE);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, length_hint, AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocusGranted_ = true;
        }
        return audioFocusGranted_;
    }

    private enum bluetoothMode {
        Stereo, Mono, None
    }

    private boolean isDuck = false;

    private boolean oldSpeakerphoneOn_ = false;
    private int oldStreamVolume_ = 0;
    private boolean audioFocusGranted_ = false;

    private InOutAudioDeviceStateChangeReceiver mAudioDeviceStateChangeReceiver = null;

    private bluetoothMode currentBluetoothMode = bluetoothMode.None;

    public AudioController(@NonNull Context context, @NonNull GainControlImplementor out, @NonNull GainControlImplementor in) {
        context_ = context;
        audioOutputGainController_ = out;
        audioInputGainController_ = in;
    }

    /**
     * Only the speakerphone flag is saved; restore() puts it back on release.
     */
    private void backup() {
        if(context_ == null) {
            return;
        }

        final AudioManager audioManager = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);

        oldSpeakerphoneOn_ = audioManager.isSpeakerphoneOn();
    }

    /**
     * The mode always returns to MODE_NORMAL, and SCO is turned off only when it is on.
     */
    private void restore() {
        if(context_ == null) {
            return;
        }

        final AudioManager audioManager = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if(audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }

        audioManager.setSpeakerphoneOn(oldSpeakerphoneOn_);
    }

    /**
     * backup() runs before the receiver is registered, so the saved speakerphone state predates
     * any route change the receiver makes.
     */
    public void setup() {
        if(context_ == null) {
            return;
        }

        backup();
        mAudioDeviceStateChangeReceiver = new InOutAudioDeviceStateChangeReceiver();
        mAudioDeviceStateChangeReceiver.register();
        requestAudioFocus(AudioManager.STREAM_VOICE_CALL); // PlayAudio's stream
        changeRoutePath();
    }

    /**
     * The receiver is removed before restore(), so no further broadcast reaches it once the
     * settings are restored.
     */
    public void release() {
        if(context_ == null) {
            return;
        }

        final AudioManager audioManager = (AudioManager)context_.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        audioFocusGranted_ = false;

        if(mAudioDeviceStateChangeReceiver != null) {
            mAudioDeviceStateChangeReceiver.unregister();
            mAudioDeviceStateChangeReceiver = null;
        }

        restore();
    }

    public void doPauseAudioGain() {
        audioInputGainController_.setPause();
        audioOutputGainController_.setPause();
    }

    public void doResumeAudioGain() {
        audioInputGainController_.setResume();
        audioOutputGainController_.setResume();
    }

    /**
     * Returns true only on an actual transition, so each mode message is posted once per switch.
     * For example, Mono followed by Mono again returns false the second time.
     */
    private boolean changeBluetoothMode(bluetoothMode mode) {
        bluetoothMode prevMode = currentBluetoothMode;
        currentBluetoothMode = mode;

        return prevMode != mode;
    }

    public void changeAudioStereoMode() {
        AudioManager audioManager = (AudioManager) context_.getSystemService(Context.AUDIO_SERVICE);
        // Without Bluetooth the microphone mute state picks the mode. A muted input sets
        // stereoMode and MODE_NORMAL; an active input clears stereoMode and uses
        // MODE_IN_COMMUNICATION.
        if(tconfig.isConnectBluetooth() == false) {
            audioManager.stopBluetoothSco();
            if(audioInputGainController_.isMute() == true) {
                mSessionInfo.stereoMode = true;
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if(changeBluetoothMode(bluetoothMode.Stereo))
                    Main.getInstance().postMessage(19, Main.getInstance().getActivity().getString(R.string.isStereoSoundMode));
            } else {
                mSessionInfo.stereoMode = false;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                if(changeBluetoothMode(bluetoothMode.Mono))
                    Main.getInstance().postMessage(19, Main.getInstance().getActivity().getString(R.string.isUsingMicMode));
            }
        } else {
            // With external video the microphone mute state picks stereo or mono.
            if(tconfig.isConnectBluetooth() == true && mSessionInfo.isUsingExternalVideo()) {
                if(audioInputGainController_.isMute() == true) {
                    mSessionInfo.stereoMode = true;
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    if(changeBluetoothMode(bluetoothMode.Stereo))
                        Main.getInstance().postMessage(19, Main.getInstance().getActivity().getString(R.string.isStereoSoundMode));

                } else {
                    // An unmuted microphone starts SCO, clears stereoMode and switches to Mono.
                    mSessionInfo.stereoMode = false;
                    audioManager.startBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    if(changeBluetoothMode(bluetoothMode.Mono))
                        Main.getInstance().postMessage(19, Main.getInstance().getActivity().getString(R.string.isUsingMicMode));
                }
            } else if(tconfig.isConnectBluetooth() == true && !mSessionInfo.isUsingExternalVideo()) {
                mSessionInfo.stereoMode = false;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.startBluetoothSco();
            }
        }

        // Set on every call, whichever branch ran. The MAC audio stream is started only when
        // TConfig reports none and external video is in use.
        mSessionInfo.stereoModeControl = true;
        if(tconfig.isMACAudioStream() == false) {
            if (mSessionInfo.isUsingExternalVideo() == true) {
                Main.getInstance().getMediaDelegate().startMACAudioStream(mSessionInfo.macAudioCodec, mSessionInfo.macSamplesPerSec, mSessionInfo.macBitsPerSample, mSessionInfo.macChannels);
            }
        }
    }

    public void changeRoutePath() {
        // A null result means setup() has not run or release() has cleared the receiver;
        // Boolean.FALSE.equals(null) is false, so nothing happens then. A true result has already
        // posted changeAudioStereoMode with a 500 ms delay, so only an unchanged route (false)
        // runs it here directly.
        Boolean isChangeRoutePathBluetooth = (mAudioDeviceStateChangeReceiver != null)? mAudioDeviceStateChangeReceiver.changeRoutePath() : null;
        if(Boolean.FALSE.equals(isChangeRoutePathBluetooth)) {
            changeAudioStereoMode();
        }
    }
}
