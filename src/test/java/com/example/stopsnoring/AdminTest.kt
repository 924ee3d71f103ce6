package com.example.stopsnoring

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.stopsnoring.admin.AdminLoginActivity
import com.example.stopsnoring.admin.PaymentRecordActivity
import com.example.stopsnoring.admin.PricingManagementActivity
import com.example.stopsnoring.admin.UserManagementActivity
import com.example.stopsnoring.data.AdminRepository
import com.example.stopsnoring.data.PricingPlanRepository
import com.example.stopsnoring.ui.LoginActivity
import com.example.stopsnoring.ui.PaymentActivity
import com.example.stopsnoring.ui.VIPActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private fun adminLogin(password: String): AdminLoginActivity {
        val admin = Robolectric.buildActivity(AdminLoginActivity::class.java).setup().get()
        admin.type(R.id.usernameEditText, "admin")
        admin.type(R.id.passwordEditText, password)
        admin.click(R.id.loginButton)
        return admin
    }

    private fun AdminLoginActivity.openScreen(buttonId: Int): Activity {
        click(buttonId)
        val intent = shadowOf(this).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun Activity.rows(listId: Int): List<View> {
        val list = findViewById<ListView>(listId)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    @Test
    fun aWrongPasswordIsRefused() {
        val admin = adminLogin("wrong")
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, admin.findViewById<View>(R.id.userManagementButton).visibility)
    }

    @Test
    fun afterLoginEachScreenShowsItsRows() {
        Backend.use()
        val user = loggedInUser("13600000001")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<CheckBox>(R.id.privacyCheckBox).isChecked = true
        login.type(R.id.phoneEditText, user.phone)
        login.type(R.id.passwordEditText, user.password)
        login.click(R.id.loginByPasswordButton)
        waitFor("login") { login.isFinishing }
        val payment = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        val plans = payment.findViewById<android.widget.LinearLayout>(R.id.plansContainer)
        waitFor("plans") { plans.childCount > 0 }
        plans.getChildAt(0).performClick()
        payment.click(R.id.payButton)
        waitForToast("无法调起微信支付")

        val admin = adminLogin("admin123")
        assertEquals(View.VISIBLE, admin.findViewById<View>(R.id.userManagementButton).visibility)
        val users = admin.openScreen(R.id.userManagementButton) as UserManagementActivity
        assertTrue((users.rows(R.id.userListView).single() as TextView).text.contains("手机号: 13600000001"))
        val payments = admin.openScreen(R.id.paymentRecordButton) as PaymentRecordActivity
        val order = (payments.rows(R.id.paymentListView).single() as TextView).text
        assertTrue(order.contains("用户ID: ${user.id}") && order.contains("方式: wechat") && order.contains("状态: pending"))
        val pricing = admin.openScreen(R.id.pricingManagementButton) as PricingManagementActivity
        assertEquals(listOf("日卡", "周卡", "月卡", "年卡"), pricing.rows(R.id.plansListView).map { it.findViewById<TextView>(R.id.planName).text })
    }

    @Test
    fun adminPasswordsAreKeptHashedAlsoFromAnOlderDatabase() {
        assertTrue(AdminRepository(appContext).getAllAdmins().none { it.password == "admin123" })
        // A version 7 database kept its admin in plain text; opening it hashes that password.
        appContext.deleteDatabase("StopSnoring.db")
        SQLiteDatabase.openOrCreateDatabase(appContext.getDatabasePath("StopSnoring.db"), null).apply {
            execSQL("CREATE TABLE admins (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE, password TEXT, createdAt INTEGER)")
            execSQL("INSERT INTO admins (username, password, createdAt) VALUES ('admin', 'admin123', 0)")
            version = 7
            close()
        }
        val repository = AdminRepository(appContext)
        assertEquals("admin", repository.login("admin", "admin123")?.username)
        assertTrue(repository.addAdmin("night", "owl12345"))
        assertEquals("night", repository.login("night", "owl12345")?.username)
        assertNull(repository.login("night", "owl1234"))
        assertTrue(repository.getAllAdmins().none { it.password == "admin123" || it.password == "owl12345" })
    }

    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

    private fun fillPlan(name: String, days: String, price: String) {
        val view = dialog().window!!.decorView
        view.findViewById<EditText>(R.id.planNameInput).setText(name)
        view.findViewById<EditText>(R.id.durationDaysInput).setText(days)
        view.findViewById<EditText>(R.id.priceInput).setText(price)
    }

    @Test
    fun plansAreAddedCheckedEditedDisabledAndDeleted() {
        val pricing = Robolectric.buildActivity(PricingManagementActivity::class.java).setup().get()
        val repository = PricingPlanRepository(appContext)
        pricing.click(R.id.addPlanButton)
        idle()
        fillPlan("季卡", "0", "78")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog().isShowing)
        assertEquals("请输入有效的天数", dialog().window!!.decorView.findViewById<EditText>(R.id.durationDaysInput).error)
        fillPlan("季卡", "90", "-1")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("请输入有效的价格", dialog().window!!.decorView.findViewById<EditText>(R.id.priceInput).error)
        fillPlan("季卡", "90", "78")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(!dialog().isShowing)
        val added = repository.getAllPlans().single { it.name == "季卡" }
        assertEquals(90, added.durationDays)
        assertEquals(5, pricing.rows(R.id.plansListView).size)

        // Edit the first plan (日卡): new price, and disabled.
        pricing.rows(R.id.plansListView)[0].findViewById<Button>(R.id.editButton).performClick()
        idle()
        fillPlan("日卡", "1", "2.5")
        dialog().window!!.decorView.findViewById<CheckBox>(R.id.enabledCheckBox).isChecked = false
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val edited = repository.getAllPlans().single { it.name == "日卡" }
        assertEquals(2.5, edited.price, 0.0)
        assertEquals("禁用", pricing.rows(R.id.plansListView)[0].findViewById<TextView>(R.id.planStatus).text)
        val vip = Robolectric.buildActivity(VIPActivity::class.java).setup().get()
        val options = vip.findViewById<RadioGroup>(R.id.plansRadioGroup)
        assertEquals(listOf("周卡", "月卡", "年卡", "季卡"), (0 until options.childCount).map { (options.getChildAt(it) as TextView).text.split(" ")[0] })

        // Delete the added plan, confirming.
        pricing.rows(R.id.plansListView).single { it.findViewById<TextView>(R.id.planName).text == "季卡" }
            .findViewById<Button>(R.id.editButton).performClick()
        idle()
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(repository.getAllPlans().none { it.name == "季卡" })
        assertEquals(4, pricing.rows(R.id.plansListView).size)
    }
}
