/*
 * Stores admin accounts in the admins table and checks their passwords. New and changed passwords
 * go through hashPassword, which salts and stretches them. login takes the salt back out of the
 * stored value, rehashes the attempt with it and compares the two. Lookups build Admin objects
 * from cursor rows and keep the stored salt:hash in the password field, and updateAdmin writes
 * that field back as it is.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AdminRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    companion object {
        // Passwords are stored as "salt:hash", both hex, the hash being PBKDF2 of the password.
        fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
            // Unless a salt is passed in, the default draws 16 fresh random bytes, so two hashes
            // of one password differ. The 10000 iterations yield a 256-bit key, which is 32 bytes.
            val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 256)
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
            // With a 16-byte salt and a 32-byte hash, the result is 32 hex chars, a colon and 64
            // hex chars, 97 chars in all.
            return salt.toHex() + ":" + hash.toHex()
        }

        private fun matches(password: String, stored: String): Boolean {
            // Decodes the hex salt two chars at a time, so "0aff" gives the bytes 0x0a and 0xff. A
            // non-hex char before the colon makes toInt throw.
            val salt = stored.substringBefore(':').chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // Rehashing with the stored salt rebuilds the exact stored string only for the right
            // password. MessageDigest.isEqual then compares the bytes, and differing lengths give
            // false.
            return MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), stored.toByteArray())
        }

        // %02x pads each byte to two lowercase hex chars and prints a negative byte as unsigned,
        // so -1 becomes "ff". matches relies on this exact form.
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
    }

    // 管理员登录
    fun login(username: String, password: String): Admin? {
        // Only the first row with this username is checked, and a wrong password returns null just
        // as an unknown username does.
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "admins",
            arrayOf("id", "username", "password", "createdAt"),
            "username = ?",
            arrayOf(username),
            null,
            null,
            null
        )

        if (cursor.moveToFirst()) {
            val storedPassword = cursor.getString(cursor.getColumnIndexOrThrow("password"))
            if (matches(password, storedPassword)) {
                // The returned Admin carries the stored salt:hash, not the password that was typed
                // in.
                val admin = Admin(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                    password = storedPassword,
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"))
                )
                cursor.close()
                return admin
            }
        }
        // Reached when there is no row or the password fails; the cursor is closed on both paths.
        cursor.close()
        return null
    }

    // 获取管理员
    fun getAdminById(id: Long): Admin? {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "admins",
            arrayOf("id", "username", "password", "createdAt"),
            "id = ?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )

        if (cursor.moveToFirst()) {
            val admin = Admin(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                password = cursor.getString(cursor.getColumnIndexOrThrow("password")),
                createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"))
            )
            cursor.close()
            return admin
        }
        cursor.close()
        return null
    }

    // 根据用户名获取管理员
    fun getAdminByUsername(username: String): Admin? {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "admins",
            arrayOf("id", "username", "password", "createdAt"),
            "username = ?",
            arrayOf(username),
            null,
            null,
            null
        )

        // addAdmin treats a non-null result here as a taken username.
        if (cursor.moveToFirst()) {
            val admin = Admin(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                password = cursor.getString(cursor.getColumnIndexOrThrow("password")),
                createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"))
            )
            cursor.close()
            return admin
        }
        cursor.close()
        return null
    }

    // 获取所有管理员
    fun getAllAdmins(): List<Admin> {
        val db = dbHelper.readableDatabase
        val admins = mutableListOf<Admin>()
        // Newest admins come first, sorted by createdAt descending; an empty table gives an empty
        // list.
        val cursor = db.query(
            "admins",
            arrayOf("id", "username", "password", "createdAt"),
            null,
            null,
            null,
            null,
            "createdAt DESC"
        )

        while (cursor.moveToNext()) {
            admins.add(
                Admin(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                    password = cursor.getString(cursor.getColumnIndexOrThrow("password")),
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"))
                )
            )
        }
        cursor.close()
        return admins
    }

    // 添加管理员
    fun addAdmin(username: String, password: String): Boolean {
        // 检查用户名是否已存在
        if (getAdminByUsername(username) != null) {
            // A taken username returns false before anything is written.
            return false
        }
        
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("username", username)
            // Only the salted hash is stored.
            put("password", hashPassword(password))
            put("createdAt", System.currentTimeMillis())
        }
        val id = db.insert("admins", null, values)
        // insert returns -1 on failure, so a positive row id means success.
        return id > 0
    }

    // 更新密码
    fun updatePassword(id: Long, newPassword: String): Boolean {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            // A new salt is drawn, so the stored string changes even if the password stays the
            // same.
            put("password", hashPassword(newPassword))
        }
        val rows = db.update(
            "admins",
            values,
            "id = ?",
            arrayOf(id.toString())
        )
        return rows > 0
    }

    // 更新管理员信息
    fun updateAdmin(admin: Admin): Boolean {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("username", admin.username)
            // Written with no hashing, so it must already be a salt:hash string, such as one read
            // by getAdminById, or login will stop matching.
            put("password", admin.password)
        }
        val rows = db.update(
            "admins",
            values,
            "id = ?",
            arrayOf(admin.id.toString())
        )
        return rows > 0
    }

    // 删除管理员
    fun deleteAdmin(id: Long): Boolean {
        val db = dbHelper.writableDatabase
        val rows = db.delete(
            "admins",
            "id = ?",
            arrayOf(id.toString())
        )
        // false when no row had this id.
        return rows > 0
    }
}
