/*
 * Shows the users returned by UserRepository.getAllUsers as read-only text rows, loaded once in
 * onCreate. formatUser turns each user into a multi-line string, which an ArrayAdapter binds to
 * the ListView. The back button finishes the activity.
 */
package com.example.stopsnoring.admin

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.example.stopsnoring.R
import com.example.stopsnoring.data.User
import com.example.stopsnoring.data.UserRepository

class UserManagementActivity : AppCompatActivity() {
    private lateinit var userRepository: UserRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_management)

        userRepository = UserRepository(this)

        val listView = findViewById<ListView>(R.id.userListView)
        val backButton = findViewById<Button>(R.id.backButton)

        val users = userRepository.getAllUsers()
        val displayList = users.map { formatUser(it) }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, displayList)
        listView.adapter = adapter

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Maps the isVip flag to one of two status labels and builds four labelled lines. The
     * continuation lines are unindented because the raw string keeps any leading spaces.
     */
    private fun formatUser(user: User): String {
        val vipStatus = if (user.isVip) "VIP" else "普通"
        return """ID: ${user.id}
手机号: ${user.phone}
昵称: ${user.nickname}
状态: $vipStatus"""
    }
}
