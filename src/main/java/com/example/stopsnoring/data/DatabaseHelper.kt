/*
 * Defines and maintains the app's local SQLite schema: nine tables for users, sleep and snore
 * data, alarms, admins, payments, holidays and pricing plans. The table names are public constants
 * that HolidayService and PaymentRepository use. SQLiteOpenHelper calls onCreate on a fresh
 * install; it builds the current schema, seeds four pricing plans and one admin row, then hashes
 * that admin's password. On an existing database it calls onUpgrade instead, which runs every
 * version step above the stored version in ascending order, so both paths must end with the same
 * schema.
 */
package com.example.stopsnoring.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper compares the version passed here with the stored one to choose between
 * onCreate, onUpgrade or neither.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "StopSnoring.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the old stored value. A
         * schema change needs a new oldVersion < n block at the end of onUpgrade and the same
         * change in onCreate, because fresh installs never run onUpgrade.
         */
        private const val DATABASE_VERSION = 8

        // Tables
        const val TABLE_USERS = "users"
        const val TABLE_SLEEP_RECORDS = "sleep_records"
        const val TABLE_SNORE_EVENTS = "snore_events"
        const val TABLE_SNORE_MINUTE_STATS = "snore_minute_stats"
        const val TABLE_ALARMS = "alarms"
        const val TABLE_ADMINS = "admins"
        const val TABLE_PAYMENTS = "payments"
        const val TABLE_HOLIDAYS = "holidays"
        const val TABLE_PRICING_PLANS = "pricing_plans"
    }

    /**
     * Runs only when the database file does not exist yet and builds the version-8 layout
     * directly. createdAt columns receive System.currentTimeMillis values, and flag columns
     * default to the integers 0 or 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // User table
        db.execSQL("""
            CREATE TABLE $TABLE_USERS (
                id TEXT PRIMARY KEY,
                phone TEXT UNIQUE,
                password TEXT,
                nickname TEXT,
                isVip INTEGER DEFAULT 0,
                vipExpireDate INTEGER DEFAULT 0,
                createdAt INTEGER
            )
        """)

        // Sleep Record table
        db.execSQL("""
            CREATE TABLE $TABLE_SLEEP_RECORDS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                userId TEXT,
                startTime INTEGER,
                endTime INTEGER,
                snoreCount INTEGER,
                totalDuration INTEGER,
                avgIntensity REAL,
                createdAt INTEGER
            )
        """)

        // Snore Event table
        db.execSQL("""
            CREATE TABLE $TABLE_SNORE_EVENTS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                userId TEXT,
                sleepRecordId INTEGER,
                startTime INTEGER,
                duration INTEGER,
                intensity REAL,
                waveformData TEXT
            )
        """)

        // Snore Minute Stats table (每分钟聚合打呼统计)
        db.execSQL("""
            CREATE TABLE $TABLE_SNORE_MINUTE_STATS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                userId TEXT,
                minuteTimestamp INTEGER,
                snoreCount INTEGER,
                createdAt INTEGER
            )
        """)

        // Alarm table
        db.execSQL("""
            CREATE TABLE $TABLE_ALARMS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                userId TEXT,
                startHour INTEGER,
                startMinute INTEGER,
                endHour INTEGER,
                endMinute INTEGER,
                startDate INTEGER,
                endDate INTEGER,
                repeatType TEXT DEFAULT 'daily',
                skipHolidays INTEGER DEFAULT 0,
                enabled INTEGER DEFAULT 1,
                createdAt INTEGER
            )
        """)

        // Admin table
        db.execSQL("""
            CREATE TABLE $TABLE_ADMINS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT UNIQUE,
                password TEXT,
                createdAt INTEGER
            )
        """)

        // Payment table
        db.execSQL("""
            CREATE TABLE $TABLE_PAYMENTS (
                id TEXT PRIMARY KEY,
                userId TEXT,
                phone TEXT,
                amount REAL,
                paymentMethod TEXT,
                durationDays INTEGER,
                orderNo TEXT UNIQUE,
                status TEXT DEFAULT 'pending',
                createdAt INTEGER
            )
        """)

        // Holiday table
        db.execSQL("""
            CREATE TABLE $TABLE_HOLIDAYS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                date INTEGER,
                name TEXT,
                type TEXT DEFAULT 'holiday',
                createdAt INTEGER
            )
        """)

        // Pricing Plan table
        db.execSQL("""
            CREATE TABLE $TABLE_PRICING_PLANS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT,
                durationDays INTEGER,
                price REAL,
                description TEXT,
                enabled INTEGER DEFAULT 1,
                sortOrder INTEGER DEFAULT 0,
                createdAt INTEGER
            )
        """)

        // Insert default pricing plans
        insertDefaultPricingPlans(db)

        // Insert default admin
        db.execSQL("INSERT INTO $TABLE_ADMINS (username, password, createdAt) VALUES ('admin', 'admin123', ${System.currentTimeMillis()})")
        // Must come after the admin insert, which writes the password in plain text; this call
        // replaces it with its hash.
        hashAdminPasswords(db)
    }

    // Hashes the admin passwords with AdminRepository; versions before 8 kept them as plain text.
    private fun hashAdminPasswords(db: SQLiteDatabase) {
        // Rewrites each admin row's password with AdminRepository.hashPassword of the stored
        // value. It hashes whatever is stored, so it must run once per plain-text password.
        // onCreate calls it once after its single insert, and onUpgrade calls it only when
        // crossing from below version 8; a second run would hash the hashes.
        val cursor = db.query(TABLE_ADMINS, arrayOf("id", "password"), null, null, null, null, null)
        while (cursor.moveToNext()) {
            // Column 1 is password and column 0 is id, following the projection order above;
            // matching on id makes each update touch exactly one admin.
            val values = ContentValues().apply { put("password", AdminRepository.hashPassword(cursor.getString(1))) }
            db.update(TABLE_ADMINS, values, "id = ?", arrayOf(cursor.getLong(0).toString()))
        }
        cursor.close()
    }

    /**
     * Seeds four enabled plans of 1, 7, 30 and 365 days, priced 1.0, 5.0, 30.0 and 298.0.
     * sortOrder runs from 1 to 4, so the plans list from shortest to longest.
     */
    private fun insertDefaultPricingPlans(db: SQLiteDatabase) {
        val now = System.currentTimeMillis()
        db.execSQL("INSERT INTO $TABLE_PRICING_PLANS (name, durationDays, price, description, enabled, sortOrder, createdAt) VALUES ('日卡', 1, 1.0, '体验1天', 1, 1, $now)")
        db.execSQL("INSERT INTO $TABLE_PRICING_PLANS (name, durationDays, price, description, enabled, sortOrder, createdAt) VALUES ('周卡', 7, 5.0, '一周会员', 1, 2, $now)")
        db.execSQL("INSERT INTO $TABLE_PRICING_PLANS (name, durationDays, price, description, enabled, sortOrder, createdAt) VALUES ('月卡', 30, 30.0, '一个月会员', 1, 3, $now)")
        db.execSQL("INSERT INTO $TABLE_PRICING_PLANS (name, durationDays, price, description, enabled, sortOrder, createdAt) VALUES ('年卡', 365, 298.0, '一年会员', 1, 4, $now)")
    }

    /**
     * The steps add up rather than act as a switch. Upgrading from version 1 runs all seven blocks
     * in order, while upgrading from 7 runs only the last one. For example, from 1 the first block
     * inserts the default admin in plain text and the final block then hashes it. newVersion is
     * not read.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Add admins table
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_ADMINS (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE, password TEXT, createdAt INTEGER)")

            // Add payments table
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PAYMENTS (id TEXT PRIMARY KEY, userId TEXT, phone TEXT, amount REAL, paymentMethod TEXT, durationDays INTEGER, orderNo TEXT UNIQUE, status TEXT DEFAULT 'pending', createdAt INTEGER)")

            // Insert default admin
            db.execSQL("INSERT INTO $TABLE_ADMINS (username, password, createdAt) VALUES ('admin', 'admin123', ${System.currentTimeMillis()})")
        }

        // Drops and recreates alarms, so alarm rows from a version below 3 are discarded. holidays
        // is created without IF NOT EXISTS here.
        if (oldVersion < 3) {
            // Recreate alarms table
            db.execSQL("DROP TABLE IF EXISTS $TABLE_ALARMS")
            db.execSQL("""
                CREATE TABLE $TABLE_ALARMS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    userId TEXT,
                    startHour INTEGER,
                    startMinute INTEGER,
                    endHour INTEGER,
                    endMinute INTEGER,
                    startDate INTEGER,
                    endDate INTEGER,
                    repeatType TEXT DEFAULT 'daily',
                    skipHolidays INTEGER DEFAULT 0,
                    enabled INTEGER DEFAULT 1,
                    createdAt INTEGER
                )
            """)

            // Add holidays table
            db.execSQL("""
                CREATE TABLE $TABLE_HOLIDAYS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    date INTEGER,
                    name TEXT,
                    type TEXT DEFAULT 'holiday',
                    createdAt INTEGER
                )
            """)
        }

        if (oldVersion < 4) {
            // Add snore minute stats table
            db.execSQL("""
                CREATE TABLE $TABLE_SNORE_MINUTE_STATS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    userId TEXT,
                    minuteTimestamp INTEGER,
                    snoreCount INTEGER,
                    createdAt INTEGER
                )
            """)
        }

        // Creates snore_events without waveformData; the next block adds that column, so a
        // database from version 4 or lower ends with the columns onCreate produces.
        if (oldVersion < 5) {
            // Add snore events table
            db.execSQL("""
                CREATE TABLE $TABLE_SNORE_EVENTS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    userId TEXT,
                    sleepRecordId INTEGER,
                    startTime INTEGER,
                    duration INTEGER,
                    intensity REAL
                )
            """)
        }

        // The try lets an ALTER TABLE error, such as the column already being present, be ignored
        // so the later steps still run.
        if (oldVersion < 6) {
            // Add waveform data column to snore events
            try {
                db.execSQL("ALTER TABLE $TABLE_SNORE_EVENTS ADD COLUMN waveformData TEXT")
            } catch (e: Exception) {
                // Column might already exist
            }
        }

        // Creation and seeding share one try, so if CREATE TABLE fails the default plans are not
        // inserted a second time.
        if (oldVersion < 7) {
            // Add pricing plans table
            try {
                db.execSQL("""
                    CREATE TABLE $TABLE_PRICING_PLANS (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT,
                        durationDays INTEGER,
                        price REAL,
                        description TEXT,
                        enabled INTEGER DEFAULT 1,
                        sortOrder INTEGER DEFAULT 0,
                        createdAt INTEGER
                    )
                """)
                insertDefaultPricingPlans(db)
            } catch (e: Exception) {
                // Table might already exist
            }
        }

        // Must stay last: earlier steps can still insert plain-text admin rows, and this step
        // hashes every admin password present at that point.
        if (oldVersion < 8) {
            hashAdminPasswords(db)
        }
    }
}
