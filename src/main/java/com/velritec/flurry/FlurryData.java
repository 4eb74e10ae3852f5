/*
 * Fixed strings for analytics: event names, parameter keys and parameter values that callers pass
 * to FlurryUtil, which forwards them unchanged to FlurryAgent.logEvent. A call pairs one event
 * name with a map whose keys come from the PARAMETER_ constants and whose values come from the
 * VALUE_ constants. The only pairing made here is PARAMETER_APP with VALUE_ANDROID, which
 * FlurryUtil adds to every event. Strings are sent exactly as written. Editing a value therefore
 * changes the name recorded for that event or field, while renaming a constant changes nothing
 * that is sent.
 */
package com.velritec.flurry;

/**
 * All members are static final String constants, read through the class name.
 */
public class FlurryData {
	/**
	 * Most event names take the form Area:Action, with a colon between a part of the app and what
	 * happened there. A few, like this one, are a single word.
	 */
	public static final String EVENT_MENU = "Menu";
	public static final String EVENT_SHARING = "Sharing";
	public static final String EVENT_POST_STATUS = "Post:Status";
	public static final String EVENT_ROOT_VIEW_POST = "RootView:Post";
	public static final String EVENT_REGISTRATION = "Registration";
	public static final String EVENT_REGISTRATION_STATUS = "Registration:Status";

	public static final String EVENT_GOOGLE_PHOTOS_SEARCH = "GooglePhotos:Search";
	public static final String EVENT_GOOGLE_PHOTOS_SELECT = "GooglePhotos:Select";
	public static final String EVENT_POST_ACTION = "Post:Action";
	public static final String EVENT_FACEBOOK_ALBUMS_SELECT = "FacebookAlbums:Select";
	public static final String EVENT_FACEBOOK_ALBUM_PHOTOS_SELECT = "FacebookAlbumPhotos:Select";
	public static final String EVENT_ALBUM_PHOTOS_SELECT = "AlbumPhotos:Select";
	public static final String EVENT_CAMERA_CANCELLED = "Camera:Cancelled";
	public static final String EVENT_CAMERA_PHOTO_SELECTED = "Camera:PhotoSelected";
	public static final String EVENT_PHOTO_BOX_BACKGROUND = "Photobox:Background";
	/**
	 * Constant names and their strings do not always use the same words. Match reports against the
	 * string value, not the Java name.
	 */
	public static final String EVENT_PHOTO_BOX_BACKGROUND_CHOOSED = "Photobox:BackgroundColorChosen";
	public static final String EVENT_PHOTO_BOX_BACKGROUND_CANCELLED = "Photobox:BackgroundCancelled";
	public static final String EVENT_PHOTO_BOX_LAYOUT = "Photobox:Layout";
	public static final String EVENT_PHOTO_BOX_LAYOUT_CHOOSED = "Photobox:LayoutChosen";
	public static final String EVENT_PHOTO_BOX_LAYOUT_CANCLED = "Photobox:LayoutCancelled";
	public static final String EVENT_THOUGHTS_EDIT = "Thoughts:Edit";
	public static final String EVENT_THOUGHTS_DONE_EDITTTING = "Thoughts:DoneEditting";
	public static final String EVENT_THOUGHTS_EDITTING_CANCELLED = "Thoughts:EdittingCancelled";
	public static final String EVENT_THOUGHTS_COLOR_PICKER_CANCELLED = "Thoughts:ColorPickerCancelled";
	public static final String EVENT_THOUGHTS_PICK_COLOR = "Thoughts:PickColor";
	public static final String EVENT_THOUGHTS_BACKGROUND_COLOR_CHOSEN = "Thoughts:BackgroundColorChosen";
	public static final String EVENT_THOUGHTS_TEXT_COLOR_CHOSEN = "Thoughts:TextColorChosen";
	public static final String EVENT_SEARCH_FOR_PEOPLE_SEARCH = "SearchForPeople:Search";
	public static final String PARAMETER_NOTIFICATION = "Notification";
	public static final String EVENT_SEARCH_FOR_PEOPLE_SELECT = "SearchForPeople:Select";
	public static final String EVENT_REGISTRATION_ACTION = "Registration:Action";
	public static final String EVENT_PHOTO_EDITOR_CANCELLED = "PhotoEditor:Cancelled";
	public static final String EVENT_PHOTO_EDITOR_DONE = "PhotoEditor:Done";
	public static final String EVENT_PHOTO_EDITOR_SELECT = "PhotoEditor:Select";
	public static final String EVENT_PHOTO_BOX_CELL_VIEW_SELECT_PHOTO = "PhotoboxCellView:SelectPhoto";
	public static final String EVENT_PHOTO_EDITOR_SELECTED = "PhotoEditor:Selected";
	/**
	 * Contains a space, unlike the other event names; it is sent as is.
	 */
	public static final String EVENT_TOP_MENU = "Top Menu";

	/* Settings statuses */
	public static final String EVENT_SETTINGS = "Settings";
	/**
	 * Has two colons, but nothing splits the string, so all of it is one event name.
	 */
	public static final String EVENT_SETTINGS_NOTIFICATION = "Settings:Notification";
	public static final String EVENT_SETTINGS_NOTIFICATION_STATUS = "Settings:Notification:Status";
	public static final String EVENT_SETTINGS_PROFILE = "Settings:Porfile";
	public static final String EVENT_SETTINGS_PROFILE_STATUS = "Settings:Profile:Status";

	public static final String EVENT_APP_LIST_OPEN_APP = "AppListView:OpenApp";
	public static final String EVENT_APP_LIST_ADD_APP = "AppListView:AddApp";
	public static final String EVENT_APP_LIST_ADD_APP_ACTION = "AppListView:AddApp:Action";
	public static final String EVENT_SHERPA_ACTION = "Sherpa:Action";
	public static final String EVENT_USER_HOME = "User:Home";

	/**
	 * Keys for the params map given to FlurryUtil.sendEvent or sendEventWithParams. A key repeated
	 * in one sendEventWithParams call keeps only its last value, because the pairs go into a
	 * HashMap.
	 */
	public static final String PARAMETER_VALUE = "Value";
	public static final String PARAMETER_TYPE = "Type";
	public static final String PARAMETER_BUTTON = "Button";
	public static final String PARAMETER_MODE = "Mode";
	public static final String PARAMETER_ITEM_ID = "ItemID";
	public static final String PARAMETER_FONT = "Font";
	public static final String PARAMETER_COLOR = "Color";
	public static final String PARAMETER_STATUS = "Status";
	public static final String PARAMETER_TEXTURE_ID = "TextureID";
	public static final String PARAMETER_LAYOUT_ID = "LayoutID";
	public static final String PARAMETER_SHARE_TYPE = "ShareType";
	/**
	 * FlurryUtil writes this key with VALUE_ANDROID on every event, replacing any value a caller
	 * put under it.
	 */
	public static final String PARAMETER_APP = "App";
	public static final String PARAMETER_ACTION = "Action";

	/* Statuses */
	public static final String VALUE_SUCCESS = "success";
	public static final String VALUE_FAILURE = "failure";

	public static final String VALUE_THOUGHTS = "Thoughts";
	public static final String VALUE_PHOTO_CHANGED = "PhotoChanged";
	public static final String VALUE_TITLE_CHANGED = "TitleChanged";
	public static final String VALUE_EMAIL_CHANGED = "EmailChanged";
	public static final String VALUE_NAME_CHANGED = "NameChanged";
	public static final String VALUE_ANDROID = "Android";
	public static final String VALUE_SIGN_UP = "SignUp";
	public static final String VALUE_SIGN_IN = "SignIn";
	public static final String VALUE_SIGN_OUT = "SignOut";

	/* Post statuses */
	public static final String VALUE_ON = "on";
	public static final String VALUE_OFF = "off";
	/* Post status/Share options */
	public static final String VALUE_SHARE_FACEBOOK = "Facebook";
	public static final String VALUE_SHARE_SHARETO = "ShareTo";

	/* Settings/Notification statuses */
	public static final String VALUE_NOTIFICATIONS = "Notifications";
	public static final String VALUE_NOTIFICATIONS_ADDED_ME = "AddedMe";
	public static final String VALUE_NOTIFICATIONS_POSTS = "Posts";
	public static final String VALUE_NOTIFICATIONS_REPOSTS = "Reposts";
	public static final String VALUE_NOTIFICATIONS_MENTIONS = "Mentions";
	public static final String VALUE_NOTIFICATIONS_COMMENTS = "Comments";
	public static final String VALUE_NOTIFICATIONS_PHOTO_TAGS = "PhotoTags";
	public static final String VALUE_NOTIFICATIONS_MESSAGES = "Messages";
	public static final String VALUE_NOTIFICATIONS_LIKES = "Likes";
	public static final String VALUE_NOTIFICATIONS_COMMENT_LIKES = "CommentLikes";

	/* Buttons */
	public static final String VALUE_POPULAR = "Popular";
	public static final String VALUE_FEED = "Feed";
	public static final String VALUE_MY_MUZY = "MyMuzy";
	public static final String VALUE_RELOAD_FEED = "ReoadFeed";

	public static final String VALUE_CAMERA = "Camera";
	public static final String VALUE_GALLERY = "Gallery";
	public static final String VALUE_FACEBOOK = "Facebook";

	public static final String VALUE_BACKGROUND = "Background";
	public static final String VALUE_FOREGROUND = "Foreground";

	public static final String VALUE_PHOTO_EDITOR = "Photo Editor";
	public static final String VALUE_PHOTO_COLLECTION = "PhotoColle";
	public static final String VALUE_PHOTO_BOX = "Photobox";

	public static final String VALUE_CHAT = "Chat";
	public static final String VALUE_MESSAGES = "Messeges";

	/**
	 * Same string as VALUE_CAMERA, so the two cannot be told apart once sent.
	 */
	public static final String VALUE_SHERPA_CAMERA = "Camera";
	public static final String VALUE_SHERPA_GOOGLE_IMAGES = "GoogleImages";
	public static final String VALUE_SHERPA_PHOTO_ALBUM = "PhotoAlbum";
	public static final String VALUE_SHERPA_FACEBOOK_ALBUM = "FacebookAlbum";

	public static final String VALUE_SET_PASSWORD = "SetPassword";
	public static final String VALUE_ABOUT_ME = "AboutMe";
	public static final String VALUE_FEEDBACK = "Feedback";
	public static final String VALUE_SEARCH_PEOPLE = "SearchPeople";
	/**
	 * Same string as EVENT_SETTINGS; that one is sent as an event name, this one as a parameter
	 * value.
	 */
	public static final String VALUE_SETTINGS = "Settings";

	/**
	 * Shares its string with VALUE_NOTIFICATIONS_ADDED_ME.
	 */
	public static final String VALUE_ADDED_BY_ME = "AddedByMe";
	public static final String VALUE_ADDED_ME = "AddedMe";
}
