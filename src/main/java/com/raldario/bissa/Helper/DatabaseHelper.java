/*
 * Local SQLite store "bissa.db" with ten tables, all created in onCreate. Model objects are turned
 * into rows by ContentValues builders that the add and update methods share. Reads go through
 * private helpers such as produits and topups, which rebuild each object from cursor columns by
 * index, so a projection and its index reads must stay in the same order. Raising DATABASE_VERSION
 * runs onUpgrade, which drops every table named in TABLES and recreates them empty.
 */
package com.raldario.bissa.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raldario.bissa.model.ValidationCode;
import com.raldario.bissa.model.Versement;
import com.raldario.bissa.model.command_tpe;
import com.raldario.bissa.model.configuration;
import com.raldario.bissa.model.impression_telecollecte;
import com.raldario.bissa.model.produit;
import com.raldario.bissa.model.session;
import com.raldario.bissa.model.topUp;
import com.raldario.bissa.model.user;
import com.raldario.bissa.model.voucher;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bissa.db";
    /**
     * Changing this value runs onUpgrade on existing installs, and that deletes all stored data.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Both onUpgrade and DeleteAllDBRows go through this list, so a table added to onCreate must
     * be added here too, or it keeps its rows and its schema.
     */
    private static final String[] TABLES = {"user", "configuration", "session", "validation", "produit",
            "topup", "versement", "voucher", "impression_telecollecte", "command_tpe"};
    /**
     * topups reads these columns by position (0 is ID, 7 is ID_CMD_IN_SERVER), so this order and
     * the topUp constructor arguments must stay aligned.
     */
    private static final String[] TOPUP_COLUMNS = {"ID", "ID_PRODUCT", "AMOUNT", "DATE", "STATUS", "PHONE",
            "REPONSE", "ID_CMD_IN_SERVER"};

    public static int nbTopups = 0;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (ID INTEGER PRIMARY KEY, NAME TEXT)");
        db.execSQL("CREATE TABLE configuration (ID INTEGER PRIMARY KEY, ID_TPE INTEGER, ID_COMMERCANT INTEGER,"
                + " DNS1 TEXT, DNS2 TEXT, NAME_VENDOR TEXT, LAST_CONNECTE TEXT, CURRENT_SOLDE TEXT,"
                + " CURRENT_COMMISSION TEXT, ID_USER INTEGER)");
        db.execSQL("CREATE TABLE session (ID INTEGER PRIMARY KEY, TOKEN TEXT, ID_SESSION_SERVER INTEGER)");
        db.execSQL("CREATE TABLE validation (ID INTEGER PRIMARY KEY, CODE TEXT, STATE TEXT)");
        db.execSQL("CREATE TABLE produit (ID INTEGER PRIMARY KEY, ID_PRODUIT INTEGER, NAME_PRODUIT TEXT,"
                + " MONTANT INTEGER, CATEGORY TEXT)");
        // AUTOINCREMENT: the id of a deleted (refused) top-up is part of its server id and must not come back.
        db.execSQL("CREATE TABLE topup (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_PRODUCT INTEGER, AMOUNT INTEGER,"
                + " DATE TEXT, STATUS TEXT, PHONE TEXT, REPONSE TEXT, ID_CMD_IN_SERVER INTEGER)");
        db.execSQL("CREATE TABLE versement (ID INTEGER PRIMARY KEY, ID_TRANS TEXT UNIQUE, AMOUNT TEXT, DATE TEXT,"
                + " STATUS TEXT)");
        db.execSQL("CREATE TABLE voucher (ID INTEGER PRIMARY KEY, PRINTED INTEGER, ID_IMPRESSION INTEGER)");
        db.execSQL("CREATE TABLE impression_telecollecte (ID_IMPRESSION INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE command_tpe (ID INTEGER PRIMARY KEY, TERMINEE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP IF EXISTS lets the upgrade run even when some tables are missing.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Returns "OK" or "KO". The deletes are not wrapped in a transaction, so a failure part way
     * leaves the earlier tables already emptied.
     */
    public String DeleteAllDBRows(SQLiteDatabase db) {
        try {
            for (String table : TABLES) {
                // A null where clause deletes every row but keeps the table.
                db.delete(table, null, null);
            }
            // top-up ids restart at 1 for the new session
            db.delete("sqlite_sequence", null, null);
            return "OK";
        } catch (SQLException e) {
            Log.e("DB", "reset failed", e);
            return "KO";
        }
    }

    public void DeleteTableRow(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    public void add_user(user u) {
        ContentValues values = new ContentValues();
        values.put("NAME", u.getName());
        getWritableDatabase().insert("user", null, values);
    }

    /**
     * Returns the number of rows, so 0 means no user and any positive count means at least one.
     */
    public int There_is_user() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "user");
    }

    public List<String> getAllUsers() {
        List<String> names = new ArrayList<>();
        Cursor c = getReadableDatabase().query("user", new String[]{"NAME"}, null, null, null, null, "ID");
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    public void Add_Configuration(configuration con) {
        ContentValues values = configurationValues(con);
        // The ID is written explicitly so that update_configuration_new can later find the same
        // row with that ID.
        values.put("ID", con.getId());
        getWritableDatabase().insert("configuration", null, values);
    }

    public void update_configuration_new(configuration con) {
        // Only the columns from configurationValues are rewritten; the ID stays as it was. If no
        // row has the ID, nothing changes.
        getWritableDatabase().update("configuration", configurationValues(con), "ID = ?",
                new String[]{String.valueOf(con.getId())});
    }

    private ContentValues configurationValues(configuration con) {
        ContentValues values = new ContentValues();
        values.put("ID_TPE", con.getID_TPE());
        values.put("ID_COMMERCANT", con.getID_COMMERCANT());
        values.put("DNS1", con.getDNS1());
        values.put("DNS2", con.getDNS2());
        values.put("NAME_VENDOR", con.getName_vendor());
        values.put("LAST_CONNECTE", con.getLast_connecte());
        values.put("CURRENT_SOLDE", con.getCurrentSolde());
        values.put("CURRENT_COMMISSION", con.getCurrentCommission());
        values.put("ID_USER", con.getIdUser());
        return values;
    }

    /**
     * Returns null when no row has this ID.
     */
    public configuration get_Configuration(int id) {
        Cursor c = getReadableDatabase().query("configuration", new String[]{"ID", "ID_TPE", "ID_COMMERCANT",
                        "DNS1", "DNS2", "NAME_VENDOR", "LAST_CONNECTE", "CURRENT_SOLDE", "CURRENT_COMMISSION", "ID_USER"},
                "ID = ?", new String[]{String.valueOf(id)}, null, null, null);
        configuration con = null;
        if (c.moveToFirst()) {
            // Values not kept in the table are passed to the configuration constructor as empty
            // strings or 0. Cursor indexes follow the projection above: 0 is ID, 1 is ID_TPE, up
            // to 9 for ID_USER.
            con = new configuration(c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), "", "", "", "",
                    0, 0, 0, "", c.getInt(0), "", c.getString(5), c.getString(6), 0, c.getString(7),
                    c.getString(8), c.getInt(9));
        }
        c.close();
        return con;
    }

    public void ADD_session(session s) {
        ContentValues values = new ContentValues();
        values.put("TOKEN", s.getTOKEN());
        values.put("ID_SESSION_SERVER", s.getIdSessionInServer());
        getWritableDatabase().insert("session", null, values);
    }

    public List<session> getAllSessions() {
        List<session> sessions = new ArrayList<>();
        Cursor c = getReadableDatabase().query("session", new String[]{"TOKEN", "ID_SESSION_SERVER"},
                null, null, null, null, "ID");
        while (c.moveToNext()) {
            // Only the token and the server session id come from the row; the other constructor
            // arguments are 0 or null.
            sessions.add(new session(0, 0, null, null, c.getString(0), c.getInt(1)));
        }
        c.close();
        return sessions;
    }

    public void AddCodeValidation(ValidationCode code) {
        ContentValues values = new ContentValues();
        values.put("CODE", code.getCode());
        values.put("STATE", code.getState());
        getWritableDatabase().insert("validation", null, values);
    }

    public void Add_Produit(produit p) {
        ContentValues values = new ContentValues();
        values.put("ID_PRODUIT", p.getID_PRODUIT());
        values.put("NAME_PRODUIT", p.getNAME_PRODUIT());
        values.put("MONTANT", p.getMONTANT());
        values.put("CATEGORY", p.getCATEGORY());
        getWritableDatabase().insert("produit", null, values);
    }

    /**
     * Returns the earliest inserted product with this ID_PRODUIT, or null if there is none.
     */
    public produit get_Produit(int idProduit) {
        List<produit> list = produits("ID_PRODUIT = ?", new String[]{String.valueOf(idProduit)});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<produit> getProductsByName(String operator, String category) {
        // The operator is wrapped in %...%, so it matches anywhere in the name; any % or _ inside
        // it also acts as a wildcard. The category must match exactly.
        return produits("NAME_PRODUIT LIKE ? AND CATEGORY = ?", new String[]{"%" + operator + "%", category});
    }

    private List<produit> produits(String selection, String[] args) {
        List<produit> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("produit", new String[]{"ID_PRODUIT", "NAME_PRODUIT", "MONTANT",
                "CATEGORY"}, selection, args, null, null, "ID");
        while (c.moveToNext()) {
            // The fourth constructor argument is not stored and comes back as null.
            list.add(new produit(c.getInt(0), c.getString(1), c.getInt(2), null, c.getString(3)));
        }
        c.close();
        return list;
    }

    public long addTopup(topUp t) {
        // Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert failed.
        return getWritableDatabase().insert("topup", null, topupValues(t));
    }

    public void update_Topup(topUp t) {
        // The row is found by getIdTopup, so that value must be the ID that addTopup returned for
        // it.
        getWritableDatabase().update("topup", topupValues(t), "ID = ?", new String[]{String.valueOf(t.getIdTopup())});
    }

    public void deleteTopup(topUp t) {
        getWritableDatabase().delete("topup", "ID = ?", new String[]{String.valueOf(t.getIdTopup())});
    }

    private ContentValues topupValues(topUp t) {
        ContentValues values = new ContentValues();
        values.put("ID_PRODUCT", t.getIdProduct());
        values.put("AMOUNT", t.getAmount());
        values.put("DATE", t.getDateTopup());
        values.put("STATUS", t.getStatuTopup());
        values.put("PHONE", t.getPhoneNumber());
        values.put("REPONSE", t.getREPONSE());
        values.put("ID_CMD_IN_SERVER", t.getID_CMD_IN_SERVER());
        return values;
    }

    public topUp getTopupById(long id) {
        List<topUp> list = topups("ID = ?", new String[]{String.valueOf(id)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<topUp> getAllTopup() {
        return topups(null, null, null);
    }

    public List<topUp> getTopupByStatu(String status) {
        return topups("STATUS = ?", new String[]{status}, null);
    }

    public List<topUp> getLimitTopup(int limit) {
        return topups(null, null, String.valueOf(limit));
    }

    /**
     * "Tous" means every status. For example, ("Tous", 20) gives the 20 newest top-ups of any
     * status, while ("X", 20) gives the 20 newest with STATUS X.
     */
    public List<topUp> getTopupByStatuWithLimit(String status, int limit) {
        if (status.equals("Tous")) {
            return getLimitTopup(limit);
        }
        return topups("STATUS = ?", new String[]{status}, String.valueOf(limit));
    }

    private List<topUp> topups(String selection, String[] args, String limit) {
        List<topUp> list = new ArrayList<>();
        // Sorted by ID DESC so the newest top-ups come first. A null limit returns every row.
        Cursor c = getReadableDatabase().query("topup", TOPUP_COLUMNS, selection, args, null, null, "ID DESC", limit);
        while (c.moveToNext()) {
            list.add(new topUp(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getLong(7)));
        }
        c.close();
        return list;
    }

    public void AddVersement(Versement v) {
        // ID_TRANS is UNIQUE, so a repeated transaction id throws SQLException here instead of
        // returning -1.
        getWritableDatabase().insertOrThrow("versement", null, versementValues(v));
    }

    public void UpdateVersement(Versement v) {
        // The row is matched by ID_TRANS, and that column is rewritten with the same value.
        getWritableDatabase().update("versement", versementValues(v), "ID_TRANS = ?",
                new String[]{v.getId_trans_versement()});
    }

    private ContentValues versementValues(Versement v) {
        ContentValues values = new ContentValues();
        values.put("ID_TRANS", v.getId_trans_versement());
        values.put("AMOUNT", v.getAmount());
        values.put("DATE", v.getDate());
        values.put("STATUS", v.getStatus());
        return values;
    }

    public List<Versement> Get_VersementByStatus(String status) {
        List<Versement> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("versement", new String[]{"ID_TRANS", "AMOUNT", "DATE", "STATUS"},
                "STATUS = ?", new String[]{status}, null, null, "ID");
        while (c.moveToNext()) {
            list.add(new Versement(0, c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        c.close();
        return list;
    }

    public List<voucher> Get_All_voucher_note_printed_count() {
        return vouchers("PRINTED = 0", null);
    }

    public List<voucher> Get_Voucher_telecollect_list__By_ID_Impression(int idImpression) {
        return vouchers("ID_IMPRESSION = ?", new String[]{String.valueOf(idImpression)});
    }

    /**
     * One empty voucher is added per matching row, so only the size of the list carries
     * information.
     */
    private List<voucher> vouchers(String selection, String[] args) {
        List<voucher> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("voucher", new String[]{"ID"}, selection, args, null, null, null);
        while (c.moveToNext()) {
            list.add(new voucher());
        }
        c.close();
        return list;
    }

    public List<impression_telecollecte> get_Imp_tellecolecte_list() {
        List<impression_telecollecte> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("impression_telecollecte", new String[]{"ID_IMPRESSION"},
                null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(new impression_telecollecte(c.getInt(0)));
        }
        c.close();
        return list;
    }

    public List<command_tpe> getAllCommandeTpe_non_terminer() {
        List<command_tpe> list = new ArrayList<>();
        // Like vouchers, this returns one empty object per unfinished row, and callers can rely
        // only on the count.
        Cursor c = getReadableDatabase().query("command_tpe", new String[]{"ID"}, "TERMINEE = 0",
                null, null, null, null);
        while (c.moveToNext()) {
            list.add(new command_tpe());
        }
        c.close();
        return list;
    }
}
