package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context

class AdminRepository(context: Context) {
    private val dbHelper = DatabaseHelper(context)

    // 管理员登录
    fun login(username: String, password: String): Admin? {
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
            if (storedPassword == password) {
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
            return false
        }
        
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("username", username)
            put("password", password)
            put("createdAt", System.currentTimeMillis())
        }
        val id = db.insert("admins", null, values)
        return id > 0
    }

    // 更新密码
    fun updatePassword(id: Long, newPassword: String): Boolean {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("password", newPassword)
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
        return rows > 0
    }
}
