/*
 * Carries one sync message between Android components as a Parcelable: a kind, a content id and a
 * JSON content object, with the Alarm either given directly or parsed lazily from the JSON. The
 * kind is kept both as its wire number and as a cached enum; setSyncKind updates both and
 * getSyncKind rebuilds the enum from the number. writeToParcel and the private Parcel constructor
 * must write and read the same fields in the same order, and both branch on the enum ordinal.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.SyncKind;

/**
 * Sync message polimorphic container
 */
public class SyncMessage implements Parcelable {
	/**
	 * Android rebuilds parcelled objects through a public static field named CREATOR, so this
	 * field must keep that name.
	 */
	public static final Parcelable.Creator<SyncMessage> CREATOR = new Parcelable.Creator<SyncMessage>() {
		// This simply calls our new constructor (typically private) and passes along the unmarshalled `Parcel`, and then returns the new object!
		@Override
		public SyncMessage createFromParcel(Parcel in) {
			return new SyncMessage(in);
		}

		// We just need to copy this and change the type to match our class.
		@Override
		public SyncMessage[] newArray(int size) {
			return new SyncMessage[size];
		}
	};

	private long contentId;
	/**
	 * Holds the wire number (ALARM 0, ALARM_STATUS 2, ALARM_DELIVERY 4), not the ordinal; the enum
	 * beside it is transient, so Java serialization and a default Gson carry only this number.
	 */
	private Integer syncKind; // SyncKind.getNumber()
	private transient SyncKind syncKindEnum; // cache
	private JsonObject content;

	// cache
	private transient Alarm alarm;

	public SyncMessage(SyncKind syncKind) {
		super();
		setSyncKind(syncKind);
	}

	public SyncMessage(Alarm alarm) {
		this(SyncKind.ALARM);
		this.alarm = alarm;
	}

	public SyncMessage(Alarm alarm, SyncKind syncKind) {
		this(syncKind);
		this.alarm = alarm;
	}

	/**
	 * Reads in the order writeToParcel writes: long id, int ordinal, then either the alarm for a
	 * valid ordinal or the content string.
	 */
	private SyncMessage(Parcel in) {
		super();
		setContentId(in.readLong());
		int enumOrdinal = in.readInt();
		// Ordinals are 0, 1 and 2, so a stored 1 means ALARM_STATUS even though its number is 2;
		// the -1 written for a null kind, or any out-of-range value, takes the content branch.
		if (enumOrdinal >= 0 && enumOrdinal < SyncKind.values().length) {
			SyncKind syncKind = SyncKind.values()[enumOrdinal];
			setSyncKind(syncKind);
			switch (syncKind) {
				case ALARM:
				case ALARM_STATUS:
				case ALARM_DELIVERY:
					alarm = in.readParcelable(Alarm.class.getClassLoader());
					break;
			}
		} else {
			String strContent = in.readString();
			if (!Utils.isStringNullOrEmpty(strContent)) {
				setContent(new JsonParser().parse(strContent).getAsJsonObject());
			} else {
				setContent(null);
			}
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getContentId());
		// The ordinal is written rather than getNumber(), matching the constructor's index into
		// values(), so both sides depend on the enum's declaration order.
		if (getSyncKind() != null) {
			dest.writeInt(getSyncKind().ordinal());
			switch (getSyncKind()) {
				case ALARM:
				case ALARM_STATUS:
				case ALARM_DELIVERY:
					// getAlarm parses the alarm from the content when it has not been yet.
					dest.writeParcelable(getAlarm(), flags);
					break;
			}
		} else {
			dest.writeInt(-1);
			// Content is written only when the kind is null; for a known kind the parcel holds
			// just the id, the ordinal and the alarm.
			dest.writeString(getContent() != null ? getContent().toString() : null);
		}
	}

	public long getContentId() {
		return contentId;
	}

	public void setContentId(long contentId) {
		this.contentId = contentId;
	}

	public JsonObject getContent() {
		return content;
	}

	public void setContent(JsonObject content) {
		this.content = content;
	}

	public SyncKind getSyncKind() {
		// If the number matches no constant, fromNumber returns null, the cache stays empty and
		// the lookup repeats on every call.
		if (syncKindEnum == null && syncKind != null) {
			syncKindEnum = SyncKind.fromNumber(syncKind);
		}
		return syncKindEnum;
	}

	public void setSyncKind(SyncKind syncKind) {
		this.syncKindEnum = syncKind;
		this.syncKind = syncKind != null ? syncKind.getNumber() : null;
	}

	public Alarm getAlarm() {
		// Parses only while no alarm is cached; a failed parse is logged and returns null, so the
		// next call tries again, and a new Gson with the app's JSON date format is built for each
		// attempt.
		if (alarm == null && content != null && (getSyncKind() == SyncKind.ALARM || getSyncKind() == SyncKind.ALARM_STATUS || getSyncKind() == SyncKind.ALARM_DELIVERY)) {
			try {
				Gson gson = new GsonBuilder()
						.setDateFormat(Constants.JSON_DATE_FORMAT)
						.create();

				alarm = gson.fromJson(content, Alarm.class);

			} catch (Exception ex) {
				Utils.log(ex);
			}
		}
		return alarm;
	}
}
