/*
 * Collects the string keys used to read status and error values and the named fields of server
 * packets, plus the names resources, rooms and count. FieldName groups field keys by the kind of
 * object they belong to, and every holder class has a private constructor so it serves only as a
 * constant namespace. Keys such as id, created_on and updated_on are declared separately in
 * several groups with the same spelling, so changing one group leaves the others as they were.
 */
package com.sydania.franklysdk.network;

/**
 * この接続ライブラリが利用する定数値を定義するユーティリティクラスです。
 * 
 */
public final class PacketConstants {

	public static final String KEY_STATUS = "status";

	public static final String KEY_ERROR = "error";

	/**
	 * リソース
	 */
	public static final String DIR_RESOURCES = "resources";

	public static final String DIR_ROOMS = "rooms";

	public static final String DIR_COUNT = "count";

	// ---------------------------------------------------------------
	private PacketConstants() {

	}

	// ---------------------------------------------------------------
	public final class FieldName {

		private FieldName() {

		}

		/**
		 * {@link NetworkObject}
		 */
		public final class NetworkObject {

			/**
			 * Equal in value to FieldName.Resources.VERSION, but the two are independent
			 * constants.
			 */
			public static final String VERSION = "version";

			private NetworkObject() {

			}
		}

		// ===============================================================
		/**
		 * ユーザ情報
		 */
		public final class User {

			/**
			 * Reading a user and a message both use "id", yet each goes through its own constant
			 * here.
			 */
			public static final String ID = "id";

			public static final String CREATED_ON = "created_on";

			public static final String UPDATED_ON = "updated_on";

			public static final String DISPLAY_NAME = "display_name";

			public static final String AVATAR_IMAGE_URL = "avatar_image_url";

			private User() {

			}
		}

		// ===============================================================
		/**
		 * {@link RoomCounts}
		 */
		public final class RoomCounts {

			/**
			 * The three counts share no prefix, so each key is read as its own top-level field
			 * name.
			 */
			public static final String SUBSCRIBED = "subscribed";

			public static final String ONLINE = "online";

			public static final String ACTIVE = "active";

			private RoomCounts() {

			}
		}

		// ===============================================================
		/**
		 * {@link Message}
		 */
		public final class Message {

			/**
			 * Message refers to its room and sender by room_id and sender_id rather than nesting
			 * those objects' keys.
			 */
			public static final String ID = "id";

			public static final String ROOM_ID = "room_id";

			public static final String SENDER_ID = "sender_id";

			public static final String CONTENTS = "contents";

			public static final String STICKY = "sticky";

			public static final String SENT_ON = "sent_on";

			public static final String UPDATED_ON = "updated_on";

			private Message() {

			}
		}

		// ===============================================================
		/**
		 * {@link Content}
		 */
		public final class Content {

			/**
			 * TYPE, URL and NAME also appear under Resources with equal values; code reading one
			 * kind of object must use its own group.
			 */
			public static final String TYPE = "type";

			public static final String VALUE = "value";

			public static final String TAG = "tag";

			public static final String URL = "url";

			public static final String NAME = "name";

			private Content() {

			}
		}

		// ===============================================================
		/**
		 * {@link Resources}
		 */
		public final class Resources {

			/**
			 * RESOURCES and STATUS match DIR_RESOURCES and KEY_STATUS in value but are separate
			 * constants, so editing one does not change the others.
			 */
			public static final String RESOURCES = "resources";

			public static final String VERSION = "version";

			public static final String STATUS = "status";

			public static final String CREATED_ON = "created_on";

			public static final String UPDATED_ON = "updated_on";

			public static final String ID = "id";

			/**
			 * Links a resource to its pack by id, alongside the resource's own ID.
			 */
			public static final String RESOURCE_PACK_ID = "resource_pack_id";

			public static final String TYPE = "type";

			public static final String IMAGE_URL = "image_url";

			public static final String URL = "url";

			public static final String NAME = "name";

			private Resources() {

			}
		}

		// ===============================================================
		/**
		 * {@link BanInfo}
		 */
		public final class BanInfo {

			/**
			 * Ban records are keyed by user_id, not by the id key that User uses.
			 */
			public static final String USER_ID = "user_id";

			public static final String CREATED_ON = "created_on";

			public static final String UPDATED_ON = "updated_on";

			public static final String BANNED = "banned";

			private BanInfo() {

			}
		}

	}

}
