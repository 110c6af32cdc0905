/*
 * Loads per-email server configurations from an Android content provider and parses each JSON row
 * into an IMAP, POP3 or Exchange config. The matching config is then applied to each account.
 * hasConfigChanged compares the concatenated rows with lastConfigJson. loadConfigs refills
 * jsonConfigs and configs, and applyConfig finds a config by email and applies it only when its
 * type matches the account's protocol. All state is static; applyConfig and applyChangedConfigs
 * are synchronized, but loadConfigs and hasConfigChanged are not.
 */
package net.renrira.smail.mail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for loading and applying mail server configurations.
 */
public class ProviderRegistry
{
    private static final String CONFIG_TABLE           = "email_config";
    private static final String COLUMN_EMAIL_NAME      = "email_name";
    private static final String COLUMN_JSON_TEXT       = "jsontext";

    private static final String LOG_TAG                = "EmailConfigUtils";
    private static final String PROVIDER_AUTHORITY     = "com.qihoo360.byod.info";//content provider holding the mail configuration
    private static final Uri CONTENT_URI          = Uri.parse("content://" + PROVIDER_AUTHORITY + "/" + CONFIG_TABLE);
    private static final String EMAIL_PLACEHOLDER = "$email";
    /**
     * Collects every appended line, each ending in CRLF; nothing in this class clears it.
     */
    private static String debugLog                      = "";

    //数据库中的一些项
    private static final List<String> jsonConfigs         = new ArrayList<String>();
    /**
     * Configs from the last load whose rows parsed. findConfigByEmail returns the first one with a
     * matching email.
     */
    private static final List<ProviderConfig> configs     = new ArrayList<ProviderConfig>();
    /**
     * Concatenation of every JSON row from the last query, with no separator; hasConfigChanged
     * compares against it.
     */
    public static String lastConfigJson                   = "";


    public static String getDebugLog()
    {
        return debugLog;
    }


    /**
     * Returns NOT_FOUND when no config has the account's email, and NO_CHANGE when the stored JSON
     * equals the config's. Otherwise the store URI prefix decides: "pop3" needs a Pop3Config,
     * "imap" needs an ImapConfig, and any other prefix needs an ExchangeConfig. A match is applied
     * and gives CHANGED; a mismatch gives PROTOCOL_CHANGE and leaves the account untouched.
     */
    public static synchronized ChangeType applyConfig(Account account)
    {
        ChangeType result;

        ProviderConfig config = findConfigByEmail(account.getEmail());

        // 是否找到邮箱对应得数据配置项
        if (config != null)
        {

            // 是否有数据更改
            if (config.json.equals(account.getConfigJson()))
            {
                result = ChangeType.NO_CHANGE;
            }
            else
            {

                // 原始服务器是pop3
                if (account.getStoreUri().startsWith("pop3"))
                {

                    // 配置是pop3
                    if (Pop3Config.class.isInstance(config))
                    {
                        config.applyToAccount(account);
                        // The JSON is recorded only after applying, so a later call with the same
                        // JSON returns NO_CHANGE.
                        account.setConfigJson(config.json);
                        result = ChangeType.CHANGED;
                    }
                    else
                    {
                        result = ChangeType.PROTOCOL_CHANGE;
                    }
                }
                else if (account.getStoreUri().startsWith("imap"))
                {
                    if (ImapConfig.class.isInstance(config))
                    {
                        config.applyToAccount(account);
                        account.setConfigJson(config.json);
                        result = ChangeType.CHANGED;
                    }
                    else
                    {
                        result = ChangeType.PROTOCOL_CHANGE;
                    }
                }
                else
                {
                    if (ExchangeConfig.class.isInstance(config))
                    {
                        config.applyToAccount(account);
                        account.setConfigJson(config.json);
                        result = ChangeType.CHANGED;
                    }
                    else
                    {
                        result = ChangeType.PROTOCOL_CHANGE;
                    }
                }



            }

        }
        else
        {
            result = ChangeType.NOT_FOUND;
        }

        return result;
    }

    /**
     * Reads the configuration again when it changed since it was last read, and applies it to the
     * accounts it names; an account that took a change is saved.
     */
    public static synchronized void applyChangedConfigs(AccountManager manager)
    {
        // loadConfigs runs only when the concatenated JSON differs from lastConfigJson, and
        // accounts are visited only when at least one config parsed.
        if (hasConfigChanged() && loadConfigs())
        {
            for (Account account : manager.getAccounts())
            {
                if (applyConfig(account) == ChangeType.CHANGED)
                {
                    // Only CHANGED results are saved; every other outcome leaves the account
                    // unchanged.
                    account.save(manager);
                }
            }
        }
    }

    public static void appendDebugLog(String log)
    {
        debugLog += log + "\r\n";
    }

    /**
     * Returns the live list, which loadConfigs clears and refills in place.
     */
    public static List<ProviderConfig> getConfigs()
    {
        return configs;
    }

    public static ProviderConfig parseConfig(String json)
    {
        ProviderConfig config;

        try {
            JSONObject jsonObject = new JSONObject(json);
            // The type selects the subclass. Only an exact, case-sensitive "IMAP" or "POP3" after
            // trimming picks those classes; anything else, including a missing key, gives
            // ExchangeConfig.
            String serverType = jsonObject.optString("activeSyncServerType").trim();

            if (serverType.equals("IMAP")) {
                config = new ImapConfig();
            } else if (serverType.equals("POP3")) {
                config = new Pop3Config();
            } else {
                config = new ExchangeConfig();
            }

            // The raw text is stored before parsing so applyConfig can compare it later; malformed
            // JSON makes the method return null.
            config.json = json;
            config.parseJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            config = null;
        }

        return config;
    }

    public static ProviderConfig findConfigByEmail(String email)
    {
        ProviderConfig result = null;
        for (ProviderConfig config : configs)
        {
            // Emails are compared case-sensitively against the trimmed value from parseJson; a
            // null argument matches nothing.
            if (config.email.equals(email))
            {
                result = config;
                break;
            }
        }
        return result;
    }

    /**
     * Concatenates the JSON of every row and returns true only when rows exist and the result
     * differs from lastConfigJson. A null cursor, an empty table or any exception gives false, so
     * an emptied table is never reported as a change.
     */
    public static boolean hasConfigChanged()
    {
        String json = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = null;
        try
        {
            //获取cursor，需要查询的值
            ContentResolver contentResolver = Secmail.getInstance().getContentResolver();
            cursor = contentResolver.query(CONTENT_URI, null, null, null, null);
            if(cursor == null || cursor.getCount() == 0)
            {
                return false;
            }
            else
            {
                if(cursor.moveToFirst())
                {
                    do
                    {
                        @SuppressWarnings("unused")
							String temail = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL_NAME));
                        String tjson = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_TEXT));
                        json += tjson;
                    }
                    while (cursor.moveToNext());

                    // Rows "{a}" and "{b}" give "{a}{b}", so reordering the rows also counts as a
                    // change.
                    if (json.equals(lastConfigJson))
                        return false;
                    else
                        return true;
                }
                return false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including the early returns inside the try.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * configs is cleared only after the query succeeds, so a failed query keeps the previous
     * configs. Rows that fail to parse are dropped, and true means at least one config parsed.
     */
    public static boolean loadConfigs()
    {
        if (queryConfigsFromDb())
        {
            ProviderRegistry.configs.clear();
            for (String json : jsonConfigs)
            {
                ProviderConfig config = ProviderRegistry.parseConfig(json);

                if (config != null) {
                    ProviderRegistry.configs.add(config);
                }
            }
            return configs.size() > 0;
        }
        return false;
    }

    /**
     * Refills jsonConfigs with the non-empty rows and sets lastConfigJson to the concatenation of
     * all rows, empty ones included, matching the string hasConfigChanged builds.
     */
    private static boolean queryConfigsFromDb()
    {
        Logger.debug(LOG_TAG,"Query json config from db");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        appendDebugLog("Query json config from db " + simpleDateFormat.format(new Date()));
        String json = "";
        Cursor cursor = null;
        try
        {
            ContentResolver contentResolver = Secmail.getInstance().getContentResolver();
            cursor = contentResolver.query(CONTENT_URI, null, null, null, null);
            if(cursor == null || cursor.getCount() == 0)
            {
                appendDebugLog("cursor is empty.");
                return false;
            }
            else
            {
                // Cleared only once the cursor is known to have rows.
                jsonConfigs.clear();
                if(cursor.moveToFirst())
                {
                    do
                    {
                        String temail = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL_NAME));
                        String tjson = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_TEXT));

                        Logger.debug("secmail", temail);
                        Logger.debug("secmail",tjson);

                        json += tjson;
                        appendDebugLog(temail + "  " + tjson);
                        // Empty rows are left out of jsonConfigs but were already added to the
                        // concatenated string.
                        if (StringUtils.isEmpty(tjson) == false)
                        {
                            jsonConfigs.add(tjson);
                        }
                    }
                    while (cursor.moveToNext());

                    // Set here rather than in loadConfigs, so even when no row parses, the same
                    // data is not reported as changed again.
                    lastConfigJson = json;
                }
                appendDebugLog("");
                // Returns true even when moveToFirst fails, leaving jsonConfigs empty.
                return true;
            }
        }
        catch(Exception e)
        {
            // Any exception, including one from the content resolver, gives false.
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                // Closed on every path, including the early return for an empty cursor.
                cursor.close();
            }
        }
        return false;
    }





}
