/*
 * Shows a settings screen that loads four values from the "StopSnoring" shared preferences into
 * text fields and switches, writes them back on save, and offers logout, an about screen and an
 * update check. onCreate wires every button and creates the ApkDownloader that onDestroy releases.
 * An update check goes through VersionChecker, whose callbacks move to the UI thread. An available
 * version opens UpdateDialog, and accepting it passes the download URL through downloadAndInstall
 * to the downloader. Logout clears only the stored user id and opens LoginActivity.
 */
package com.example.stopsnoring

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.ui.LoginActivity

class SettingsActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate and released in onDestroy; being lateinit, onDestroy relies on onCreate
     * having reached that assignment.
     */
    private lateinit var apkDownloader: ApkDownloader
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        
        // 添加返回按钮监听
        findViewById<Button>(R.id.backButton)?.setOnClickListener {
            finish()
        }
        
        apkDownloader = ApkDownloader(this)
        
        // Unlike the back button, these views are used without safe calls, so the layout must
        // contain every one of these ids.
        val sensitivityEditText = findViewById<EditText>(R.id.sensitivityEditText)
        val vibrationDurationEditText = findViewById<EditText>(R.id.vibrationDurationEditText)
        val vibrationSwitch = findViewById<Switch>(R.id.vibrationSwitch)
        val soundSwitch = findViewById<Switch>(R.id.soundSwitch)
        val saveButton = findViewById<Button>(R.id.saveButton)
        val checkUpdateButton = findViewById<Button>(R.id.checkUpdateButton)
        val logoutButton = findViewById<Button>(R.id.logoutButton)
        val aboutButton = findViewById<Button>(R.id.aboutButton)
        
        // Same file and keys that the save handler writes; MODE_PRIVATE keeps the file readable
        // only by this app.
        val prefs = getSharedPreferences("StopSnoring", Context.MODE_PRIVATE)
        
        // 加载当前设置
        sensitivityEditText.setText(prefs.getFloat("sensitivity", 0.08f).toString())
        // These defaults match the save handler's fallbacks (0.08 and 500), so a fresh install
        // shows the same values an unparsable entry would save.
        vibrationDurationEditText.setText(prefs.getInt("vibrationDuration", 500).toString())
        vibrationSwitch.isChecked = prefs.getBoolean("vibrationEnabled", true)
        soundSwitch.isChecked = prefs.getBoolean("soundEnabled", true)
        
        saveButton.setOnClickListener {
            // A blank or non-numeric entry falls back to 0.08f instead of failing: "abc" or ""
            // saves 0.08, while "0.5" saves 0.5.
            val sensitivity = sensitivityEditText.text.toString().toFloatOrNull() ?: 0.08f
            // toIntOrNull rejects decimals, so "500.5" also falls back to 500.
            val vibrationDuration = vibrationDurationEditText.text.toString().toIntOrNull() ?: 500
            val vibrationEnabled = vibrationSwitch.isChecked
            val soundEnabled = soundSwitch.isChecked
            
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so the finish() below does not wait for the write.
            prefs.edit()
                .putFloat("sensitivity", sensitivity)
                .putInt("vibrationDuration", vibrationDuration)
                .putBoolean("vibrationEnabled", vibrationEnabled)
                .putBoolean("soundEnabled", soundEnabled)
                .apply()
            
            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
        
        // 检查更新
        checkUpdateButton.setOnClickListener {
            checkForUpdate()
        }
        
        logoutButton.setOnClickListener {
            // Only userId is removed; the sensitivity, vibration and sound settings remain for the
            // next login.
            prefs.edit().remove("userId").apply()
            Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing here means Back from LoginActivity cannot return to this settings screen.
            finish()
        }
        
        // 关于应用
        aboutButton.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }
    
    /**
     * Each tap builds a new VersionChecker. All three callbacks post their UI work through
     * runOnUiThread, so they may be invoked from any thread.
     */
    private fun checkForUpdate() {
        Toast.makeText(this, "正在检查更新...", Toast.LENGTH_SHORT).show()
        
        val versionChecker = VersionChecker(this)
        versionChecker.checkForUpdate(object : VersionChecker.UpdateListener {
            override fun onUpdateAvailable(versionInfo: VersionChecker.VersionInfo) {
                runOnUiThread {
                    UpdateDialog(this@SettingsActivity).show(
                        versionInfo = versionInfo,
                        onUpdate = { downloadAndInstall(versionInfo.downloadUrl) },
                        onLater = { /* 稍后更新，不做操作 */ }
                    )
                }
            }
            
            override fun onNoUpdate() {
                runOnUiThread {
                    Toast.makeText(this@SettingsActivity, "已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
            
            override fun onError(message: String) {
                runOnUiThread {
                    Toast.makeText(this@SettingsActivity, "检查更新失败: $message", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
    private fun downloadAndInstall(downloadUrl: String?) {
        // Both null and "" stop here with a toast, so the downloader only receives a non-empty
        // URL.
        if (downloadUrl.isNullOrEmpty()) {
            Toast.makeText(this, "下载链接无效", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The file name is fixed, so every update download uses the same name.
        apkDownloader.download(downloadUrl, "stopsnoring_update.apk")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        apkDownloader.destroy()
    }
}
