package net.renrira.smail;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.crypto.LocalSecurity;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalStore;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.search.SearchField;
import net.renrira.smail.search.SearchOperator;

/**
 * One mail account. Its settings live in the AccountManager's preferences under keys prefixed by
 * the uuid; {@link #load} reads exactly what {@link AccountSettingsSaver} writes.
 */
public class Account {
	public enum ShowPictures { NEVER, ALWAYS }

	public enum FolderMode { NONE, ALL }

	public enum Searchable { ALL, NONE }

	public enum QuoteStyle { PREFIX, HEADER }

	/** Exchange policy; only its attachment limit is kept. */
	public static class Policy {
		final int maxAttachmentSize;

		public Policy(int maxAttachmentSize) {
			this.maxAttachmentSize = maxAttachmentSize;
		}

		public int getMaxAttachmentSize() {
			return maxAttachmentSize;
		}
	}

	public static class NotificationSettings {
		boolean vibrate;
		int vibratePattern;
		int vibrateTimes = 5;
		boolean ring = true;
		String ringtone = "content://settings/system/notification_sound";
		boolean led = true;
		int ledColor = 0xff0000ff;

		public boolean isVibrate() {
			return vibrate;
		}

		public int getVibratePattern() {
			return vibratePattern;
		}

		public int getVibrateTimes() {
			return vibrateTimes;
		}

		public boolean isRing() {
			return ring;
		}

		public String getRingtone() {
			return ringtone;
		}

		public boolean isLed() {
			return led;
		}

		public int getLedColor() {
			return ledColor;
		}
	}

	/** Network types with their own compression setting, stored as ".useCompression.TYPE". */
	static final String[] compressionTypes = { "MOBILE", "WIFI", "OTHER" };

	/** Local folder of messages waiting to be sent. */
	private static final String OUTBOX_FOLDER_NAME = "K9MAIL_INTERNAL_OUTBOX";
	/** Local folder of messages sent from Lanxin, paired with the outbox. */
	private static final String LANXIN_FOLDER_NAME = "K9MAIL_INTERNAL_LANXIN";

	final String uuid;
	/** -1 until the first save assigns the first free number. */
	int accountNumber = -1;
	String storeUri;
	String transportUri;
	/** "host:port" of the servers, as set up. */
	String incomingServer;
	String outgoingServer;
	String protocolVersion;
	String policyKey;
	Policy policy;
	String syncKey;
	String securityKey;
	long pingDuration;
	/** Exchange sync window code: 1 one day ... 6 three months. */
	String emailFilter;
	String localStorageProvider;
	String description;
	String alwaysBcc;
	int automaticCheckIntervalMinutes = -1;
	int idleRefreshMinutes = 24;
	boolean pushPollOnConnect = true;
	int displayCount = 25;
	long lastAutomaticCheckTime;
	long latestOldMessageSeenTime;
	boolean notifyNewMail = true;
	boolean notifySelfNewMail = true;
	boolean notifyMailCheck;
	boolean notifyMailSend;
	int deletePolicy;
	String inboxFolderName = "INBOX";
	String draftsFolderName = "Drafts";
	String sentFolderName = "Sent";
	String trashFolderName = "Trash";
	String archiveFolderName = "Archive";
	String spamFolderName = "Spam";
	String autoExpandFolderName = "INBOX";
	SortType sortType = SortType.SORT_DATE;
	final Map<SortType, Boolean> sortAscendingMap = new HashMap<SortType, Boolean>();
	ShowPictures showPictures = ShowPictures.NEVER;
	FolderMode folderDisplayMode = FolderMode.ALL;
	FolderMode folderSyncMode = FolderMode.ALL;
	FolderMode folderPushMode = FolderMode.NONE;
	FolderMode folderTargetMode = FolderMode.ALL;
	boolean signatureBeforeQuotedText;
	String expungePolicy = "EXPUNGE_IMMEDIATELY";
	boolean syncRemoteDeletions = true;
	int maxPushFolders = 10;
	Searchable searchableFolders = Searchable.ALL;
	int chipColor;
	boolean goToUnreadMessageSearch;
	boolean notificationUnreadCount = true;
	boolean subscribedFoldersOnly;
	int maximumPolledMessageAge = -1;
	int maximumAutoDownloadMessageSize = 32768;
	MessageFormat messageFormat = MessageFormat.HTML;
	boolean messageFormatAuto;
	boolean messageReadReceipt;
	QuoteStyle quoteStyle = QuoteStyle.PREFIX;
	String quotePrefix = ">";
	boolean defaultQuotedTextShown = true;
	boolean replyAfterQuote;
	boolean stripSignature = true;
	String cryptoApp;
	boolean cryptoAutoSignature;
	boolean cryptoAutoEncrypt;
	boolean allowRemoteSearch;
	boolean remoteSearchFullText;
	int remoteSearchNumResults = 25;
	/** False until the set-up finishes; only enabled accounts count as available. */
	boolean enabled;
	/** A certificate application is still outstanding. */
	boolean applyingCertificate;
	/** The IBC key still has to be fetched by logging in. */
	boolean validateIbc;
	/** Device guid sent with the IBC registration; the server's mail carries it back. */
	String ibcGuid;
	String ibcForgetGuid;
	boolean markMessageAsReadOnView = true;
	boolean alwaysShowCcBcc;
	boolean alwaysSetupSignature;
	boolean alwaysSetupEncrypt;
	String ibcPassword;
	boolean isModifyPassword;
	/** The account has an IBC identity on the server. */
	boolean isLogined;
	/** Download encrypted content on mobile data without asking. */
	boolean isNotRemind;
	final NotificationSettings notificationSettings = new NotificationSettings();
	final Map<String, Boolean> useCompressionMap = new HashMap<String, Boolean>();
	/** Folders whose new mail raises an alarm. */
	List<String> syncFolders = new ArrayList<String>();
	/** The server settings come from the device-management push and are read-only. */
	boolean isTianjiPush;
	String tianjiConfigJson;
	/** Webmail server URL from the domain query, base of the "s/json" API calls. */
	String coremailUri;
	/** When the server's contacts were last stored (ms), 0 for not in this run. */
	long groupContactsSyncTime;
	boolean isAutoReply;
	String autoReplyJson;
	String password;
	boolean supportTrs;
	boolean supportRecallMail;
	boolean enableSendWebReadOnlyMail;
	boolean sysSupportSMIME;
	boolean supportSMIME;
	boolean orgSupportSMIME;
	boolean invalid;

	// Kept by saveExtras, outside the saver's keys.
	String name;
	String email;
	String loginType;
	boolean keyProtected;
	/** Compose asks for a nickname until one is given or the prompt is dismissed. */
	boolean askNickname = true;
	boolean useDefaultNickname = true;
	/** Appended to new mail; null until the user sets one. */
	String signature;

	/** Counters of the last check, shown once by the message list and then cleared. */
	public int newMessageCount;
	public int moreMessageCount;

	Account(String uuid) {
		this.uuid = uuid;
		sortAscendingMap.put(sortType, false);
	}

	/** Reads the settings {@link AccountSettingsSaver} writes; missing keys keep the defaults. */
	void load(SharedPreferences prefs) {
		// The URIs are stored encrypted; a failure is only printed, like on saving.
		try {
			storeUri = LocalSecurity.decryptString(prefs.getString(uuid + ".storeUri", null), null);
			transportUri = LocalSecurity.decryptString(prefs.getString(uuid + ".transportUri", null), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		protocolVersion = prefs.getString(uuid + ".protocolVersion", protocolVersion);
		policyKey = prefs.getString(uuid + ".policyKey", policyKey);
		if (prefs.contains(uuid + ".policySet")) {
			policy = new Policy(prefs.getInt(uuid + ".maxAttchmentSize", 0));
		}
		syncKey = prefs.getString(uuid + ".syncKey", syncKey);
		securityKey = prefs.getString(uuid + ".securityKey", securityKey);
		pingDuration = prefs.getLong(uuid + ".pingDuration", pingDuration);
		emailFilter = prefs.getString(uuid + ".emailFilter", emailFilter);
		localStorageProvider = prefs.getString(uuid + ".localStorageProvider", localStorageProvider);
		description = prefs.getString(uuid + ".description", description);
		alwaysBcc = prefs.getString(uuid + ".alwaysBcc", alwaysBcc);
		automaticCheckIntervalMinutes = prefs.getInt(uuid + ".automaticCheckIntervalMinutes", automaticCheckIntervalMinutes);
		idleRefreshMinutes = prefs.getInt(uuid + ".idleRefreshMinutes", idleRefreshMinutes);
		pushPollOnConnect = prefs.getBoolean(uuid + ".pushPollOnConnect", pushPollOnConnect);
		displayCount = prefs.getInt(uuid + ".displayCount", displayCount);
		lastAutomaticCheckTime = prefs.getLong(uuid + ".lastAutomaticCheckTime", lastAutomaticCheckTime);
		latestOldMessageSeenTime = prefs.getLong(uuid + ".latestOldMessageSeenTime", latestOldMessageSeenTime);
		notifyNewMail = prefs.getBoolean(uuid + ".notifyNewMail", notifyNewMail);
		notifySelfNewMail = prefs.getBoolean(uuid + ".notifySelfNewMail", notifySelfNewMail);
		notifyMailCheck = prefs.getBoolean(uuid + ".notifyMailCheck", notifyMailCheck);
		notifyMailSend = prefs.getBoolean(uuid + ".notifyMailSend", notifyMailSend);
		deletePolicy = prefs.getInt(uuid + ".deletePolicy", deletePolicy);
		inboxFolderName = prefs.getString(uuid + ".inboxFolderName", inboxFolderName);
		draftsFolderName = prefs.getString(uuid + ".draftsFolderName", draftsFolderName);
		sentFolderName = prefs.getString(uuid + ".sentFolderName", sentFolderName);
		trashFolderName = prefs.getString(uuid + ".trashFolderName", trashFolderName);
		archiveFolderName = prefs.getString(uuid + ".archiveFolderName", archiveFolderName);
		spamFolderName = prefs.getString(uuid + ".spamFolderName", spamFolderName);
		autoExpandFolderName = prefs.getString(uuid + ".autoExpandFolderName", autoExpandFolderName);
		accountNumber = prefs.getInt(uuid + ".accountNumber", accountNumber);
		sortType = getEnum(prefs, uuid + ".sortTypeEnum", sortType);
		sortAscendingMap.put(sortType, prefs.getBoolean(uuid + ".sortAscending", false));
		showPictures = getEnum(prefs, uuid + ".showPicturesEnum", showPictures);
		folderDisplayMode = getEnum(prefs, uuid + ".folderDisplayMode", folderDisplayMode);
		folderSyncMode = getEnum(prefs, uuid + ".folderSyncMode", folderSyncMode);
		folderPushMode = getEnum(prefs, uuid + ".folderPushMode", folderPushMode);
		folderTargetMode = getEnum(prefs, uuid + ".folderTargetMode", folderTargetMode);
		signatureBeforeQuotedText = prefs.getBoolean(uuid + ".signatureBeforeQuotedText", signatureBeforeQuotedText);
		expungePolicy = prefs.getString(uuid + ".expungePolicy", expungePolicy);
		syncRemoteDeletions = prefs.getBoolean(uuid + ".syncRemoteDeletions", syncRemoteDeletions);
		maxPushFolders = prefs.getInt(uuid + ".maxPushFolders", maxPushFolders);
		searchableFolders = getEnum(prefs, uuid + ".searchableFolders", searchableFolders);
		chipColor = prefs.getInt(uuid + ".chipColor", chipColor);
		goToUnreadMessageSearch = prefs.getBoolean(uuid + ".goToUnreadMessageSearch", goToUnreadMessageSearch);
		notificationUnreadCount = prefs.getBoolean(uuid + ".notificationUnreadCount", notificationUnreadCount);
		subscribedFoldersOnly = prefs.getBoolean(uuid + ".subscribedFoldersOnly", subscribedFoldersOnly);
		maximumPolledMessageAge = prefs.getInt(uuid + ".maximumPolledMessageAge", maximumPolledMessageAge);
		maximumAutoDownloadMessageSize = prefs.getInt(uuid + ".maximumAutoDownloadMessageSize", maximumAutoDownloadMessageSize);
		messageFormat = getEnum(prefs, uuid + ".messageFormat", messageFormat);
		messageFormatAuto = prefs.getBoolean(uuid + ".messageFormatAuto", messageFormatAuto);
		// The saver stores AUTO as TEXT plus the messageFormatAuto flag.
		if (messageFormatAuto && messageFormat == MessageFormat.TEXT) {
			messageFormat = MessageFormat.AUTO;
		}
		messageReadReceipt = prefs.getBoolean(uuid + ".messageReadReceipt", messageReadReceipt);
		quoteStyle = getEnum(prefs, uuid + ".quoteStyle", quoteStyle);
		quotePrefix = prefs.getString(uuid + ".quotePrefix", quotePrefix);
		defaultQuotedTextShown = prefs.getBoolean(uuid + ".defaultQuotedTextShown", defaultQuotedTextShown);
		replyAfterQuote = prefs.getBoolean(uuid + ".replyAfterQuote", replyAfterQuote);
		stripSignature = prefs.getBoolean(uuid + ".stripSignature", stripSignature);
		cryptoApp = prefs.getString(uuid + ".cryptoApp", cryptoApp);
		cryptoAutoSignature = prefs.getBoolean(uuid + ".cryptoAutoSignature", cryptoAutoSignature);
		cryptoAutoEncrypt = prefs.getBoolean(uuid + ".cryptoAutoEncrypt", cryptoAutoEncrypt);
		allowRemoteSearch = prefs.getBoolean(uuid + ".allowRemoteSearch", allowRemoteSearch);
		remoteSearchFullText = prefs.getBoolean(uuid + ".remoteSearchFullText", remoteSearchFullText);
		remoteSearchNumResults = prefs.getInt(uuid + ".remoteSearchNumResults", remoteSearchNumResults);
		enabled = prefs.getBoolean(uuid + ".enabled", enabled);
		applyingCertificate = prefs.getBoolean(uuid + ".mApplyingCertificate", applyingCertificate);
		validateIbc = prefs.getBoolean(uuid + ".mValidateIbc", validateIbc);
		ibcGuid = prefs.getString(uuid + ".ibcGuid", ibcGuid);
		ibcForgetGuid = prefs.getString(uuid + ".ibcForgetGuid", ibcForgetGuid);
		markMessageAsReadOnView = prefs.getBoolean(uuid + ".markMessageAsReadOnView", markMessageAsReadOnView);
		alwaysShowCcBcc = prefs.getBoolean(uuid + ".alwaysShowCcBcc", alwaysShowCcBcc);
		alwaysSetupSignature = prefs.getBoolean(uuid + ".alwaysSetupSignature", alwaysSetupSignature);
		alwaysSetupEncrypt = prefs.getBoolean(uuid + ".alwaysSetupEncrypt", alwaysSetupEncrypt);
		// These four keys have no dot after the uuid.
		ibcPassword = decrypted(prefs.getString(uuid + "ibcPassword", null), ibcPassword);
		isModifyPassword = prefs.getBoolean(uuid + "isModifyPassword", isModifyPassword);
		isLogined = prefs.getBoolean(uuid + "isLogined", isLogined);
		isNotRemind = prefs.getBoolean(uuid + "isNotRemind", isNotRemind);
		notificationSettings.vibrate = prefs.getBoolean(uuid + ".vibrate", notificationSettings.vibrate);
		notificationSettings.vibratePattern = prefs.getInt(uuid + ".vibratePattern", notificationSettings.vibratePattern);
		notificationSettings.vibrateTimes = prefs.getInt(uuid + ".vibrateTimes", notificationSettings.vibrateTimes);
		notificationSettings.ring = prefs.getBoolean(uuid + ".ring", notificationSettings.ring);
		notificationSettings.ringtone = prefs.getString(uuid + ".ringtone", notificationSettings.ringtone);
		notificationSettings.led = prefs.getBoolean(uuid + ".led", notificationSettings.led);
		notificationSettings.ledColor = prefs.getInt(uuid + ".ledColor", notificationSettings.ledColor);
		for (String type : compressionTypes) {
			useCompressionMap.put(type, prefs.getBoolean(uuid + ".useCompression." + type, true));
		}
		name = prefs.getString(uuid + ".name", name);
		email = prefs.getString(uuid + ".email", email);
		loginType = prefs.getString(uuid + ".loginType", loginType);
		keyProtected = prefs.getBoolean(uuid + ".keyProtected", keyProtected);
		askNickname = prefs.getBoolean(uuid + ".askNickname", askNickname);
		useDefaultNickname = prefs.getBoolean(uuid + ".useDefaultNickname", useDefaultNickname);
		signature = prefs.getString(uuid + ".signature", signature);
		// Stored as "INBOX;Sent;", without a dot after the uuid.
		String folders = prefs.getString(uuid + "syncFolders", null);
		if (folders != null) {
			syncFolders = new ArrayList<String>(Arrays.asList(folders.split(";")));
		}
		isTianjiPush = prefs.getBoolean(uuid + ".isTianjiPush", isTianjiPush);
		tianjiConfigJson = prefs.getString(uuid + ".TianjiConfigJson", tianjiConfigJson);
		coremailUri = prefs.getString(uuid + ".coremailUri", coremailUri);
		isAutoReply = prefs.getBoolean(uuid + ".isAutoReply", isAutoReply);
		autoReplyJson = prefs.getString(uuid + ".autoReplyJson", autoReplyJson);
		password = decrypted(prefs.getString(uuid + ".password", null), password);
		supportTrs = prefs.getBoolean(uuid + ".supportTrs", supportTrs);
		supportRecallMail = prefs.getBoolean(uuid + ".supportRecallMail", supportRecallMail);
		enableSendWebReadOnlyMail = prefs.getBoolean(uuid + ".enableSendWebReadOnlyMail", enableSendWebReadOnlyMail);
		sysSupportSMIME = prefs.getBoolean(uuid + ".sysSupportSMIME", sysSupportSMIME);
		supportSMIME = prefs.getBoolean(uuid + ".supportSMIME", supportSMIME);
		orgSupportSMIME = prefs.getBoolean(uuid + ".orgSupportSMIME", orgSupportSMIME);
		invalid = prefs.getBoolean(uuid + ".invalid", invalid);
	}

	/**
	 * A value stored encrypted like the URIs; a missing one keeps the default, and one that does not
	 * decrypt, stored before it was encrypted, is read as it is.
	 */
	private static String decrypted(String stored, String defaultValue) {
		try {
			return stored == null ? defaultValue : LocalSecurity.decryptString(stored, null);
		} catch (Exception e) {
			return stored;
		}
	}

	private static <T extends Enum<T>> T getEnum(SharedPreferences prefs, String key, T defaultValue) {
		return Enum.valueOf(defaultValue.getDeclaringClass(), prefs.getString(key, defaultValue.name()));
	}

	/** Called by the saver with its editor, so these keys go out in the same commit. */
	void saveExtras(SharedPreferences prefs, SharedPreferences.Editor editor) {
		editor.putString(uuid + ".name", name);
		editor.putString(uuid + ".email", email);
		editor.putString(uuid + ".loginType", loginType);
		editor.putBoolean(uuid + ".keyProtected", keyProtected);
		editor.putBoolean(uuid + ".askNickname", askNickname);
		editor.putBoolean(uuid + ".useDefaultNickname", useDefaultNickname);
		editor.putString(uuid + ".signature", signature);
	}

	public void save(AccountManager manager) {
		new AccountSettingsSaver(this, manager).run();
	}

	public String getUuid() {
		return uuid;
	}

	public int getAccountNumber() {
		return accountNumber;
	}

	public String getStoreUri() {
		return storeUri;
	}

	public void setStoreUri(String storeUri) {
		this.storeUri = storeUri;
	}

	public String getTransportUri() {
		return transportUri;
	}

	public void setTransportUri(String transportUri) {
		this.transportUri = transportUri;
	}

	/** Notes the host and port of the incoming or outgoing server the URIs are set to. */
	public void setServerAddress(String host, int port, ServerType type) {
		if (type == ServerType.INCOMING) {
			incomingServer = host + ":" + port;
		} else {
			outgoingServer = host + ":" + port;
		}
	}

	/** The account's local mail store. */
	public LocalStore getLocalStore() throws MessagingException {
		return LocalStore.getInstance(this, Secmail.getInstance());
	}

	/** The mail server store (IMAP, POP3 or Exchange ActiveSync) of the store URI. */
	public AccountInfoReader getRemoteStore() throws MessagingException {
		return AccountInfoReader.getRemoteInstance(this);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Sender name shown in From. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAskNickname(boolean askNickname) {
		this.askNickname = askNickname;
	}

	public boolean isAskNickname() {
		return askNickname;
	}

	public void setUseDefaultNickname(boolean useDefaultNickname) {
		this.useDefaultNickname = useDefaultNickname;
	}

	public boolean isAnIdentity(EmailAddress address) {
		return address.getAddress().equalsIgnoreCase(email);
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/** The mail check interval chosen for all accounts in the settings, in minutes (-1 never). */
	public void applySetting(String checkIntervalMinutes) {
		automaticCheckIntervalMinutes = Integer.parseInt(checkIntervalMinutes);
	}

	public int getAutomaticCheckIntervalMinutes() {
		return automaticCheckIntervalMinutes;
	}

	public String getDescription() {
		return description;
	}

	public String getPassword() {
		return password;
	}

	/** The mail password, kept for the webmail login and the password check. */
	public void setPassword(String password) {
		this.password = password;
	}

	public boolean hasSavedPassword() {
		return !TextUtils.isEmpty(password);
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setPasswordInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	/** A passed settings check makes the account valid again. */
	public void setSettingsChecked(boolean checked) {
		invalid = !checked;
	}

	public void setSetupComplete(boolean complete) {
		enabled = complete;
	}

	public boolean isAvailable() {
		return enabled;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getServerUrl() {
		return coremailUri;
	}

	public void setServerUrl(String serverUrl) {
		coremailUri = serverUrl;
	}

	/** Notes that the server's contacts have just been stored in the group contact table. */
	public void markGroupContactsSynced() {
		groupContactsSyncTime = System.currentTimeMillis();
	}

	public String getInboxFolderName() {
		return inboxFolderName;
	}

	public String getDraftsFolderName() {
		return draftsFolderName;
	}

	public String getSentFolderName() {
		return sentFolderName;
	}

	public boolean hasSentFolder() {
		return !TextUtils.isEmpty(sentFolderName);
	}

	public String getTrashFolderName() {
		return trashFolderName;
	}

	public String getSpamFolderName() {
		return spamFolderName;
	}

	public String getOutboxFolderName() {
		return OUTBOX_FOLDER_NAME;
	}

	public String getLanxinFolderName() {
		return LANXIN_FOLDER_NAME;
	}

	/** Limits the search to the folders the account displays: all in FolderMode.ALL, else its inbox. */
	public void limitToDisplayableFolders(LocalSearch search) {
		if (folderDisplayMode != FolderMode.ALL) {
			search.and(SearchField.INTEGRATE, "1", SearchOperator.EQUALS);
		}
	}

	/** Leaves trash, drafts, spam, sent and outbox out of the search. */
	public void excludeSpecialFolders(LocalSearch search) {
		for (String folderName : new String[] { trashFolderName, draftsFolderName, spamFolderName, sentFolderName, OUTBOX_FOLDER_NAME }) {
			search.and(SearchField.FOLDER, folderName, SearchOperator.NOT_EQUALS);
		}
	}

	public List<String> getAlarmFolders() {
		return syncFolders;
	}

	public void addAlarmFolder(String folderName) {
		syncFolders.add(folderName);
	}

	public void removeAlarmFolder(String folderName) {
		syncFolders.remove(folderName);
	}

	public int getDeletePolicy() {
		return deletePolicy;
	}

	public void setDeletePolicy(int deletePolicy) {
		this.deletePolicy = deletePolicy;
	}

	/** How many messages a folder sync brings in at first. */
	public int getDisplayCount() {
		return displayCount;
	}

	/** Larger messages are synced with their header only; 0 for no limit. */
	public int getMaximumAutoDownloadMessageSize() {
		return maximumAutoDownloadMessageSize;
	}

	public boolean isNotifyNewMail() {
		return notifyNewMail;
	}

	/** The Exchange FolderSync state. */
	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	/** The Exchange policy key a Provision gave; sent with every request. */
	public String getPolicyKey() {
		return policyKey;
	}

	public void setPolicyKey(String policyKey) {
		this.policyKey = policyKey;
	}

	public String getSyncWindowCode() {
		return emailFilter;
	}

	public void setSyncWindowCode(String code) {
		emailFilter = code;
	}

	public long getLastUpdateTime(AccountManager manager, String folderName) {
		return manager.getPreferences().getLong(uuid + ".lastUpdateTime." + folderName, 0);
	}

	public void setLastUpdateTime(AccountManager manager, String folderName, long time) {
		manager.getPreferences().edit().putLong(uuid + ".lastUpdateTime." + folderName, time).apply();
	}

	public String getConfigJson() {
		return tianjiConfigJson;
	}

	/** Records the pushed device-management config, which locks the server settings. */
	public void setConfigJson(String json) {
		tianjiConfigJson = json;
		isTianjiPush = true;
	}

	public boolean isServerConfigLocked() {
		return isTianjiPush;
	}

	public String getAutoReplySettings() {
		return autoReplyJson;
	}

	public void setAutoReplySettings(String json) {
		autoReplyJson = json;
	}

	public void setAutoReplyEnabled(boolean enabled) {
		isAutoReply = enabled;
	}

	public void setSupportTrs(boolean supportTrs) {
		this.supportTrs = supportTrs;
	}

	public void setSupportRecallMail(boolean supportRecallMail) {
		this.supportRecallMail = supportRecallMail;
	}

	public void setEnableSendWebReadOnlyMail(boolean enableSendWebReadOnlyMail) {
		this.enableSendWebReadOnlyMail = enableSendWebReadOnlyMail;
	}

	public void setSysSupportSMIME(boolean sysSupportSMIME) {
		this.sysSupportSMIME = sysSupportSMIME;
	}

	public void setSupportSMIME(boolean supportSMIME) {
		this.supportSMIME = supportSMIME;
	}

	public void setOrgSupportSMIME(boolean orgSupportSMIME) {
		this.orgSupportSMIME = orgSupportSMIME;
	}

	public boolean isSignatureEnabled() {
		return alwaysSetupSignature;
	}

	public void setSignatureEnabled(boolean enabled) {
		alwaysSetupSignature = enabled;
	}

	public boolean isEncryptEnabled() {
		return alwaysSetupEncrypt;
	}

	public void setEncryptEnabled(boolean enabled) {
		alwaysSetupEncrypt = enabled;
	}

	public void setCertificateRequired(boolean required) {
		applyingCertificate = required;
	}

	public void setIbcLoginRequired(boolean required) {
		validateIbc = required;
	}

	public boolean isIbcRegistered() {
		return isLogined;
	}

	public void setIbcRegistered(boolean registered) {
		isLogined = registered;
	}

	public String getIbcPassword() {
		return ibcPassword;
	}

	public void setIbcPassword(String ibcPassword) {
		this.ibcPassword = ibcPassword;
	}

	public String getIbcRegGuid() {
		return ibcGuid;
	}

	public void setIbcRegGuid(String guid) {
		ibcGuid = guid;
	}

	public String getForgetGuid() {
		return ibcForgetGuid;
	}

	public void setForgetGuid(String guid) {
		ibcForgetGuid = guid;
	}

	public void setKeyProtected(boolean keyProtected) {
		this.keyProtected = keyProtected;
	}

	/** The "don't remind again" choice of the mobile-data warning. */
	public void setNetworkWarning(boolean dontRemind) {
		isNotRemind = dontRemind;
	}

	public boolean isDownloadOnMobileAllowed() {
		return isNotRemind;
	}
}
