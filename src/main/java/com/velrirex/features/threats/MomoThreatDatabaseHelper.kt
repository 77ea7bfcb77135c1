/*
 * Stores threat indicators in SQLite: domains keyed by their lowercased name, URLs keyed by the
 * hash that MomoUrlNormalizer.sha256Hex gives for the normalized URL, and string metadata under
 * fixed keys. The writers normalize input, then insert inside one transaction with
 * replace-on-conflict. The readers look up one exact key. atomicReplaceAll empties both indicator
 * tables, refills them and records last_updated, plus assets_fingerprint when one is given.
 * getStats and getMeta read that metadata back. Any change of DATABASE_VERSION drops every table,
 * so stored data must then be loaded again.
 */
package com.velrirex.features.threats

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.NoSuchAlgorithmException

/**
 * The helper is built on the application context, so it holds no reference to a shorter-lived
 * context such as an Activity.
 */
class MomoThreatDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "momo_threats.db"
        const val DATABASE_VERSION = 1

        const val TABLE_DOMAINS = "threat_domains"
        const val TABLE_URLS = "threat_urls"
        const val TABLE_META = "threat_meta"

        const val COL_DOMAIN = "domain"
        const val COL_URL_HASH = "url_hash"
        const val COL_URL = "url"
        /**
         * This is the same column name as COL_DOMAIN, but it belongs to the URL table, where it
         * holds the host of the normalized URL.
         */
        const val COL_URL_DOMAIN = "domain"
        const val COL_THREAT_TYPE = "threat_type"
        const val COL_SOURCE = "source"
        const val COL_ADDED_AT = "added_at"
        const val COL_META_KEY = "key"
        const val COL_META_VALUE = "value"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_DOMAINS (
                $COL_DOMAIN TEXT PRIMARY KEY NOT NULL,
                $COL_THREAT_TYPE TEXT NOT NULL,
                $COL_SOURCE TEXT NOT NULL,
                $COL_ADDED_AT INTEGER NOT NULL
            );
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_URLS (
                $COL_URL_HASH TEXT PRIMARY KEY NOT NULL,
                $COL_URL TEXT NOT NULL,
                $COL_URL_DOMAIN TEXT NOT NULL,
                $COL_THREAT_TYPE TEXT NOT NULL,
                $COL_SOURCE TEXT NOT NULL,
                $COL_ADDED_AT INTEGER NOT NULL
            );
        """.trimIndent())

        // Indexes the host column of the URL table, so queries that filter URLs by host need not
        // scan every row.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_threat_urls_domain ON $TABLE_URLS ($COL_URL_DOMAIN);")

        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_META (
                $COL_META_KEY TEXT PRIMARY KEY NOT NULL,
                $COL_META_VALUE TEXT NOT NULL
            );
        """.trimIndent())
    }

    /**
     * Upgrading keeps no data: all three tables, metadata included, are dropped and then rebuilt
     * empty by onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_DOMAINS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_URLS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_META")
        onCreate(db)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // With write-ahead logging, readers can run while a write transaction is open, and they
        // see the old rows until that transaction commits.
        db.enableWriteAheadLogging()
    }

    /**
     * indicator holds the lowercased domain or the stored normalized URL, and isDomain tells which
     * table the record came from.
     */
    data class ThreatRecord(
        val indicator: String,
        val threatType: MomoThreatType,
        val isDomain: Boolean,
        val source: String,
        val addedAt: Long
    )

    fun findDomain(domain: String): ThreatRecord? {
        val db = readableDatabase
        val columns = arrayOf(COL_DOMAIN, COL_THREAT_TYPE, COL_SOURCE, COL_ADDED_AT)
        val selection = "$COL_DOMAIN = ?"
        /**
         * Stored domains are lowercased on insert, so lowercasing here makes the match ignore
         * case. Only the exact name is matched: "Sub.Evil.com" looks up "sub.evil.com" and never
         * "evil.com".
         */
        val selectionArgs = arrayOf(domain.lowercase())
        val limit = "1"

        db.query(
            TABLE_DOMAINS,
            columns,
            selection,
            selectionArgs,
            null,
            null,
            null,
            limit
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // These indices follow the order of the columns array above.
                val domainName = cursor.getString(0)
                val typeStr = cursor.getString(1)
                val source = cursor.getString(2)
                val addedAt = cursor.getLong(3)
                
                return ThreatRecord(
                    indicator = domainName,
                    threatType = parseThreatType(typeStr),
                    isDomain = true,
                    source = source,
                    addedAt = addedAt
                )
            }
        }
        return null
    }

    /**
     * The caller must derive urlHash the same way the inserts do, from the normalized URL. A row
     * is returned only when its stored URL also equals expectedUrl ignoring case, so a matching
     * hash alone is not enough.
     */
    fun findUrlByHash(urlHash: String, expectedUrl: String): ThreatRecord? {
        val db = readableDatabase
        val columns = arrayOf(COL_URL_HASH, COL_URL, COL_THREAT_TYPE, COL_SOURCE, COL_ADDED_AT)
        val selection = "$COL_URL_HASH = ?"
        val selectionArgs = arrayOf(urlHash)
        val limit = "1"

        db.query(
            TABLE_URLS,
            columns,
            selection,
            selectionArgs,
            null,
            null,
            null,
            limit
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // Index 1 is the URL, because the hash occupies index 0 of the columns array.
                val storedUrl = cursor.getString(1)
                if (storedUrl.equals(expectedUrl, ignoreCase = true)) {
                    val typeStr = cursor.getString(2)
                    val source = cursor.getString(3)
                    val addedAt = cursor.getLong(4)
                    return ThreatRecord(
                        indicator = storedUrl,
                        threatType = parseThreatType(typeStr),
                        isDomain = false,
                        source = source,
                        addedAt = addedAt
                    )
                }
            }
        }
        return null
    }

    /**
     * Rows already in the table are kept, and a domain that is already present is overwritten.
     * Duplicates within the list leave the last entry's type and source. Every row gets the same
     * timestamp.
     */
    fun insertDomainsAtomically(domains: List<Triple<String, MomoThreatType, String>>, timestamp: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues()
            for ((domain, type, source) in domains) {
                // The ContentValues object is reused, so it is cleared each time to keep no values
                // from the previous entry.
                values.clear()
                values.put(COL_DOMAIN, domain.lowercase())
                values.put(COL_THREAT_TYPE, type.name)
                values.put(COL_SOURCE, source)
                values.put(COL_ADDED_AT, timestamp)
                db.insertWithOnConflict(TABLE_DOMAINS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            // If any insert throws, setTransactionSuccessful is never reached, so this rolls back
            // the whole batch and the exception still reaches the caller.
            db.endTransaction()
        }
    }

    /**
     * An exception thrown by sha256Hex rolls back every URL inserted so far in this call.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun insertUrlsAtomically(urls: List<Triple<String, MomoThreatType, String>>, timestamp: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues()
            for ((rawUrl, type, source) in urls) {
                // Entries for which normalize returns null are skipped without notice: a list of
                // three with one such entry stores two rows.
                val normalized = MomoUrlNormalizer.normalize(rawUrl) ?: continue
                // The hash is computed over the normalized form, which is also stored, so
                // findUrlByHash can check a hash match against the full URL.
                val hash = MomoUrlNormalizer.sha256Hex(normalized.fullNormalized)
                values.clear()
                values.put(COL_URL_HASH, hash)
                values.put(COL_URL, normalized.fullNormalized)
                values.put(COL_URL_DOMAIN, normalized.host)
                values.put(COL_THREAT_TYPE, type.name)
                values.put(COL_SOURCE, source)
                values.put(COL_ADDED_AT, timestamp)
                db.insertWithOnConflict(TABLE_URLS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces all domains and URLs and updates the metadata in a single transaction.
     * Returns false if any step fails.
     */
    fun atomicReplaceAll(
        domains: List<Triple<String, MomoThreatType, String>>,
        urls: List<Triple<String, MomoThreatType, String>>,
        timestamp: Long = System.currentTimeMillis(),
        fingerprint: String? = null
    ): Boolean {
        // Any exception is caught and turned into false, and the transaction is then rolled back,
        // so the previous domains, URLs and metadata all stay in place. The default timestamp is
        // taken anew on each call.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // Clear old tables completely
            db.delete(TABLE_DOMAINS, null, null)
            db.delete(TABLE_URLS, null, null)

            // Batch insert domains
            val domainValues = ContentValues()
            for ((domain, type, source) in domains) {
                domainValues.clear()
                domainValues.put(COL_DOMAIN, domain.lowercase())
                domainValues.put(COL_THREAT_TYPE, type.name)
                domainValues.put(COL_SOURCE, source)
                domainValues.put(COL_ADDED_AT, timestamp)
                db.insertWithOnConflict(TABLE_DOMAINS, null, domainValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Batch insert URLs
            val urlValues = ContentValues()
            for ((rawUrl, type, source) in urls) {
                val normalized = MomoUrlNormalizer.normalize(rawUrl) ?: continue
                val hash = MomoUrlNormalizer.sha256Hex(normalized.fullNormalized)
                urlValues.clear()
                urlValues.put(COL_URL_HASH, hash)
                urlValues.put(COL_URL, normalized.fullNormalized)
                urlValues.put(COL_URL_DOMAIN, normalized.host)
                urlValues.put(COL_THREAT_TYPE, type.name)
                urlValues.put(COL_SOURCE, source)
                urlValues.put(COL_ADDED_AT, timestamp)
                db.insertWithOnConflict(TABLE_URLS, null, urlValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Update metadata
            val metaValues = ContentValues()
            // The metadata table is never cleared, only overwritten key by key.
            metaValues.put(COL_META_KEY, "last_updated")
            metaValues.put(COL_META_VALUE, timestamp.toString())
            db.insertWithOnConflict(TABLE_META, null, metaValues, SQLiteDatabase.CONFLICT_REPLACE)

            // When fingerprint is null, any assets_fingerprint stored earlier is left unchanged.
            if (fingerprint != null) {
                metaValues.clear()
                metaValues.put(COL_META_KEY, "assets_fingerprint")
                metaValues.put(COL_META_VALUE, fingerprint)
                db.insertWithOnConflict(TABLE_META, null, metaValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            db.setTransactionSuccessful()
            true
        } catch (e: Exception) {
            false
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the meta value stored under [key], or null if there is none.
     */
    fun getMeta(key: String): String? {
        val db = readableDatabase
        db.query(
            TABLE_META,
            arrayOf(COL_META_VALUE),
            "$COL_META_KEY = ?",
            arrayOf(key),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // key is the primary key, so at most one row can match.
                return cursor.getString(0)
            }
        }
        return null
    }

    data class DatabaseStats(
        val domainCount: Long,
        val urlCount: Long,
        val fileSizeBytes: Long,
        val lastUpdated: Long
    )

    /**
     * Counts come from the tables as they are now. lastUpdated is 0 when no replace has ever
     * succeeded. The size covers only the main database file and not the separate write-ahead log
     * file.
     */
    fun getStats(context: Context): DatabaseStats {
        val db = readableDatabase
        var dCount = 0L
        var uCount = 0L
        var lastUp = 0L

        db.rawQuery("SELECT COUNT(*) FROM $TABLE_DOMAINS", null).use { cursor ->
            if (cursor.moveToFirst()) dCount = cursor.getLong(0)
        }
        db.rawQuery("SELECT COUNT(*) FROM $TABLE_URLS", null).use { cursor ->
            if (cursor.moveToFirst()) uCount = cursor.getLong(0)
        }
        db.query(TABLE_META, arrayOf(COL_META_VALUE), "$COL_META_KEY = ?", arrayOf("last_updated"), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) {
                // A stored "12345" gives 12345, while a missing or non-numeric value gives 0.
                lastUp = cursor.getString(0)?.toLongOrNull() ?: 0L
            }
        }

        val dbFile = context.getDatabasePath(DATABASE_NAME)
        val size = if (dbFile.exists()) dbFile.length() else 0L

        return DatabaseStats(dCount, uCount, size, lastUp)
    }

    /**
     * Writers store type.name and valueOf matches names exactly, so known values come back
     * unchanged. Any name with no matching constant becomes UNKNOWN instead of throwing.
     */
    private fun parseThreatType(raw: String): MomoThreatType {
        return try {
            MomoThreatType.valueOf(raw)
        } catch (e: Exception) {
            MomoThreatType.UNKNOWN
        }
    }

}
