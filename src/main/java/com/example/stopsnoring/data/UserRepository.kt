/*
 * Stores and reads User records in a SQLite table named users, getting connections from a
 * DatabaseHelper. Writes turn User fields into column values, and reads turn cursor rows back into
 * User objects. Login reuses the phone lookup and then compares passwords.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class UserRepository(context: Context) {

    /**
     * Every method asks this helper for a readable or writable database on each call.
     */
    private val dbHelper = DatabaseHelper(context)

    // 创建用户
    fun createUser(user: User): Boolean {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("id", user.id)
            put("phone", user.phone)
            put("password", user.password)
            put("nickname", user.nickname)
            // Stored as 1 or 0; the readers treat only 1 as true.
            put("isVip", if (user.isVip) 1 else 0)
            put("vipExpireDate", user.vipExpireDate)
            put("createdAt", user.createdAt)
        }
        // CONFLICT_REPLACE removes any row that clashes on a key or unique column and inserts this
        // one, so saving an existing user overwrites it; -1 means the insert failed.
        return db.insertWithOnConflict("users", null, values,
            SQLiteDatabase.CONFLICT_REPLACE) != -1L
    }

    // 通过手机号查询用户
    fun getUserByPhone(phone: String): User? {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "users", null,
            "phone = ?",
            arrayOf(phone),
            null, null, null
        )
        cursor.use {
            // Only the first matching row is used; other rows with the same phone are ignored.
            if (it.moveToFirst()) {
                return User(
                    id = it.getString(it.getColumnIndexOrThrow("id")),
                    phone = it.getString(it.getColumnIndexOrThrow("phone")),
                    password = it.getString(it.getColumnIndexOrThrow("password")),
                    nickname = it.getString(it.getColumnIndexOrThrow("nickname")),
                    isVip = it.getInt(it.getColumnIndexOrThrow("isVip")) == 1,
                    vipExpireDate = it.getLong(it.getColumnIndexOrThrow("vipExpireDate")),
                    createdAt = it.getLong(it.getColumnIndexOrThrow("createdAt"))
                )
            }
        }
        // Reached when no row matches the phone.
        return null
    }

    // 更新用户信息
    fun updateUser(user: User): Boolean {
        val db = dbHelper.writableDatabase
        // Only these three columns change; phone, password and createdAt keep their stored values.
        val values = ContentValues().apply {
            put("nickname", user.nickname)
            put("isVip", if (user.isVip) 1 else 0)
            put("vipExpireDate", user.vipExpireDate)
        }
        val rows = db.update("users", values, "id = ?", arrayOf(user.id))
        // False when no row has this id; update never inserts a row.
        return rows > 0
    }

    // 登录验证（简单版）
    fun login(phone: String, password: String): User? {
        val user = getUserByPhone(phone)
        // An unknown phone gives a null user, whose password is null and never equals the given
        // one, so the result is null.
        return if (user?.password == password) user else null
    }

    // 获取全部用户（按创建时间排序，最新注册的排在前面）
    fun getAllUsers(): List<User> {
        val db = dbHelper.readableDatabase
        val users = mutableListOf<User>()
        // Newest createdAt comes first; an empty table gives an empty list.
        val cursor = db.query(
            "users", null, null, null, null, null,
            "createdAt DESC"
        )
        cursor.use {
            while (it.moveToNext()) {
                users.add(User(
                    id = it.getString(it.getColumnIndexOrThrow("id")),
                    phone = it.getString(it.getColumnIndexOrThrow("phone")),
                    password = it.getString(it.getColumnIndexOrThrow("password")),
                    nickname = it.getString(it.getColumnIndexOrThrow("nickname")),
                    isVip = it.getInt(it.getColumnIndexOrThrow("isVip")) == 1,
                    vipExpireDate = it.getLong(it.getColumnIndexOrThrow("vipExpireDate")),
                    createdAt = it.getLong(it.getColumnIndexOrThrow("createdAt"))
                ))
            }
        }
        return users
    }
}
