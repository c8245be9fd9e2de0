package com.zenbevio.bluetooth;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 蓝牙SCO (Synchronous Connection Oriented) 管理器
 * 
 * 功能：
 * 1. 启动和停止蓝牙SCO音频连接
 * 2. 管理音频模式
 * 3. 处理蓝牙音频通道
 * 4. 提供连接状态监控
 * 
 */
public class BluetoothScoManager {
    private static final String TAG = "BluetoothScoManager";
    
    // 单例实例
    private static BluetoothScoManager s_Instance = null;
    
    // 蓝牙SCO状态
    private boolean m_IsScoOn = false;
    /**
     * m_IsConnecting is true only from a start request until the delayed check runs or a stop
     * clears it. While it is true, further start requests return early.
     */
    private boolean m_IsConnecting = false;
    /**
     * m_IsScoRequested is true from a start or force request until a stop, so stop undoes SCO
     * even when the delayed check has given up or only forceBluetoothMicrophone started it.
     */
    private boolean m_IsScoRequested = false;
    
    // 音频管理器
    private AudioManager m_AudioManager;
    
    // 主线程Handler，用于延迟检查连接状态
    private Handler m_Handler;
    
    /**
     * 私有构造函数
     */
    private BluetoothScoManager() {
        // 初始化AudioManager
        m_AudioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        
        // 初始化主线程Handler
        m_Handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 获取单例实例
     * @return BluetoothScoManager实例
     */
    public static BluetoothScoManager getInstance() {
        // There is no locking. The first call builds the instance and takes the AudioManager from
        // the activity current at that moment. Later calls reuse it.
        if (s_Instance == null) {
            s_Instance = new BluetoothScoManager();
        }
        return s_Instance;
    }
    
    /**
     * 启动蓝牙SCO连接
     */
    public void startBluetoothSco() {
        if (m_AudioManager == null) {
            Log.e(TAG, "AudioManager is null");
            return;
        }
        
        // 已开启或正在连接时，避免重复连接
        if (m_IsScoOn) {
            Log.d(TAG, "Bluetooth SCO already on");
            return;
        }
        
        if (m_IsConnecting) {
            Log.d(TAG, "Bluetooth SCO is connecting...");
            return;
        }
        
        try {
            Log.d(TAG, "Starting Bluetooth SCO...");
            // This is set before the audio calls so that a repeat call during the one-second wait
            // is ignored. It is cleared in the catch so a failed attempt does not block later
            // starts.
            m_IsConnecting = true;
            m_IsScoRequested = true;
            
            // 设置音频模式为通信模式（重要！）
            // MODE_IN_COMMUNICATION 强制使用 HFP/HSP 协议
            m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            
            // 启用蓝牙SCO
            m_AudioManager.setBluetoothScoOn(true);
            m_AudioManager.startBluetoothSco();
            
            // 延迟检查连接状态（SCO连接需要时间）
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkScoConnectionStatus();
                }
            }, 1000); // 延迟1秒检查
            
            Log.d(TAG, "Bluetooth SCO start requested");
            
        } catch (Exception e) {
            Log.e(TAG, "Error starting Bluetooth SCO: " + e.getMessage());
            m_IsConnecting = false;
        }
    }
    
    /**
     * 停止蓝牙SCO连接
     */
    public void stopBluetoothSco() {
        if (m_AudioManager == null) {
            return;
        }
        
        // Stop acts only when this manager has requested SCO, by a start or a force request.
        if (!m_IsScoRequested) {
            Log.d(TAG, "Bluetooth SCO not active");
            return;
        }
        
        try {
            Log.d(TAG, "Stopping Bluetooth SCO...");
            // A pending check from this attempt must not run during a later one.
            m_Handler.removeCallbacksAndMessages(null);
            
            // 停止蓝牙SCO
            m_AudioManager.stopBluetoothSco();
            m_AudioManager.setBluetoothScoOn(false);
            
            // 恢复正常模式
            m_AudioManager.setMode(AudioManager.MODE_NORMAL);
            
            // These are reached only if all three calls above succeed. After an exception the
            // flags keep their previous values.
            m_IsScoOn = false;
            m_IsConnecting = false;
            m_IsScoRequested = false;
            
            Log.d(TAG, "Bluetooth SCO stopped");
            
        } catch (Exception e) {
            Log.e(TAG, "Error stopping Bluetooth SCO: " + e.getMessage());
        }
    }
    
    /**
     * 检查SCO连接状态
     */
    private void checkScoConnectionStatus() {
        if (m_AudioManager == null) {
            return;
        }
        
        if (m_AudioManager.isBluetoothScoOn()) {
            m_IsScoOn = true;
            m_IsConnecting = false;
            Log.d(TAG, "✅ Bluetooth SCO connected successfully");
        } else {
            // Not up after one second counts as the end of the attempt. m_IsScoOn stays false, so
            // the next start issues a fresh request.
            Log.w(TAG, "⚠️ Bluetooth SCO connection failed or still connecting");
            m_IsConnecting = false;
        }
    }
    
    /**
     * 检查蓝牙SCO是否可用
     * @return true 如果蓝牙SCO可用
     */
    public boolean isBluetoothScoAvailable() {
        if (m_AudioManager == null) {
            return false;
        }
        // This reports whether the device supports SCO outside a call, not whether a link is
        // currently up.
        return m_AudioManager.isBluetoothScoAvailableOffCall();
    }
    
    /**
     * 检查蓝牙SCO是否已连接
     * @return true 如果蓝牙SCO已连接
     */
    public boolean isScoOn() {
        if (m_AudioManager == null) {
            return false;
        }
        // This reads the system state, not m_IsScoOn, so it can disagree with this manager's
        // flags.
        return m_AudioManager.isBluetoothScoOn();
    }
    
    /**
     * 获取当前音频模式
     * @return 音频模式字符串
     */
    public String getAudioMode() {
        if (m_AudioManager == null) {
            return "Unknown";
        }
        
        int mode = m_AudioManager.getMode();
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "NORMAL (A2DP)";
            case AudioManager.MODE_RINGTONE:
                return "RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "COMMUNICATION (HFP/HSP)";
            default:
                return "UNKNOWN (" + mode + ")";
        }
    }
    
    /**
     * 强制使用蓝牙麦克风（如果可用）
     * 这个方法用于确保在蓝牙连接时使用蓝牙麦克风
     */
    public void forceBluetoothMicrophone() {
        // This sends the same requests as startBluetoothSco and also turns the speakerphone off.
        // It skips the duplicate guards and the delayed check, and marks SCO as requested for stop.
        if (m_AudioManager == null) {
            return;
        }
        
        try {
            Log.d(TAG, "Forcing Bluetooth microphone...");
            m_IsScoRequested = true;
            
            // 设置为通信模式
            m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            
            // 启用蓝牙SCO
            m_AudioManager.setBluetoothScoOn(true);
            m_AudioManager.startBluetoothSco();
            
            // 关闭扬声器（强制使用蓝牙）
            m_AudioManager.setSpeakerphoneOn(false);
            
            Log.d(TAG, "Bluetooth microphone forced - Mode: " + getAudioMode());
            
        } catch (Exception e) {
            Log.e(TAG, "Error forcing Bluetooth microphone: " + e.getMessage());
        }
    }
    
    /**
     * 获取调试信息
     * @return 包含所有状态的字符串
     */
    public String getDebugInfo() {
        if (m_AudioManager == null) {
            return "AudioManager is null";
        }
        
        StringBuilder info = new StringBuilder();
        info.append("🔵 蓝牙 SCO 调试信息\n");
        info.append("------------------\n");
        info.append("SCO 可用: ").append(isBluetoothScoAvailable() ? "✅" : "❌").append("\n");
        info.append("SCO 已连接: ").append(isScoOn() ? "✅" : "❌").append("\n");
        info.append("音频模式: ").append(getAudioMode()).append("\n");
        info.append("扬声器: ").append(m_AudioManager.isSpeakerphoneOn() ? "开" : "关").append("\n");
        info.append("音乐播放: ").append(m_AudioManager.isMusicActive() ? "是" : "否").append("\n");
        
        return info.toString();
    }
}
