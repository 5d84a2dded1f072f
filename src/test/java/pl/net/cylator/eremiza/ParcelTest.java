/*
 * Checks that the app's Parcelable models come back unchanged through an Android Parcel, running
 * under Robolectric. Each case builds an object from compact single-quoted JSON with fromJson and
 * hands it to roundTrip. roundTrip writes the object, rewinds the parcel, reads it back with the
 * type's CREATOR and compares both objects as JSON from one shared Gson. Where every field is set,
 * a check that the read-back JSON holds no "null" shows no field was dropped. Later steps set
 * optional fields to null to exercise the null markers the writers use.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.lang.reflect.Modifier;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.SyncMessage;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

/** All fields survive writeToParcel → CREATOR (compared as JSON, transient ones too), the null markers too. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    /**
     * Nulls are serialized, so a field that comes back null instead of set changes the JSON. Only
     * static fields are excluded, so transient fields are compared too. The app's date format lets
     * the date strings in the test JSON parse.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat(Constants.JSON_DATE_FORMAT).serializeNulls()
            .excludeFieldsWithModifiers(Modifier.STATIC).create();

    /**
     * Returns the read-back JSON so callers can check it further, for example for "null".
     */
    private static <T extends Parcelable> String roundTrip(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinds to the start, since createFromParcel reads from the current position, which is
        // at the end after writing.
        parcel.setDataPosition(0);
        String back = GSON.toJson(creator.createFromParcel(parcel));
        // The reader must consume exactly what the writer wrote; a skipped or extra read fails
        // here even when the JSON matches.
        assertEquals("whole parcel read", parcel.dataSize(), parcel.dataPosition());
        assertEquals(GSON.toJson(object), back);
        return back;
    }

    private static <T> T fromJson(String json, Class<T> type) {
        // Turns every single quote into a double quote so the test JSON needs no escaping; a value
        // containing an apostrophe would be changed too.
        return GSON.fromJson(json.replace('\'', '"'), type);
    }

    @Test
    public void alarmAndSyncMessage() {
        Alarm alarm = fromJson("{'id':7,'ouId':101,'bsisId':501,'bsisName':'GBA','dispatchedBsisName':'SLRt','kind':2,'subKind':'Pożar','description':'Opis',"
                + "'aquired':'2024-05-01T10:00:00.123+0200','expiration':'2024-05-01T12:00:00.456+0200','latitude':52.1,'longitude':21.2,'admTeryt':'1465011',"
                + "'locality':'Wola','street':'Polna','addrPoint':'3','apartment':'4','notified':9,'confirmed':8,'declined':1,'commanders':2,'drivers':3,"
                + "'driversCatC':4,'firstAid':5,'status':3,'modified':'2024-05-01T10:00:01.789+0200','recVerNo':42,'deleted':true}", Alarm.class);
        // The travel time is set outside the JSON so the next line's no-null check covers it as
        // well.
        alarm.setTimeCost(900L);
        assertFalse(roundTrip(alarm, Alarm.CREATOR).contains("null"));
        // A pushed message holds its alarm as JSON content until getAlarm parses it.
        Parcel parcel = Parcel.obtain();
        // The alarm is embedded as the message's JSON content with syncKind 0; after the parcel
        // trip, only its id is read back through getAlarm.
        fromJson("{'syncKind':0,'content':" + GSON.toJson(alarm) + "}", SyncMessage.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(7L, (long) SyncMessage.CREATOR.createFromParcel(parcel).getAlarm().getId());
        SyncMessage message = new SyncMessage(alarm, SyncKind.ALARM_STATUS);
        message.setContentId(77);
        roundTrip(message, SyncMessage.CREATOR);

        // The null markers: no unit, position or travel time; no alarm (sent when none is new); no kind.
        alarm.setBsisId(null);
        // With the unit, position and travel time null, the round trip must restore nulls rather
        // than zeros or defaults.
        alarm.setLatitude(null);
        alarm.setLongitude(null);
        alarm.setTimeCost(null);
        roundTrip(alarm, Alarm.CREATOR);
        roundTrip(new SyncMessage((Alarm) null), SyncMessage.CREATOR);
        // A message with no kind but with content covers the remaining null marker.
        message = new SyncMessage((SyncKind) null);
        message.setContent(JsonParser.parseString("{\"a\":1}").getAsJsonObject());
        roundTrip(message, SyncMessage.CREATOR);
    }

    @Test
    public void gpsAndServiceConfiguration() {
        assertFalse(roundTrip(fromJson("{'gpsTime':'2024-05-01T10:00:00.123+0200','latitude':52.1,'longitude':21.2,'speed':12.5,'course':90,'accuracy':7,"
                + "'bsisId':9,'bsisName':'Jan','bsisOuName':'OSP','bsisKind':2,'bsisCryptonym':'459-21','alarmStatus':2,'commander':true,'driver':true}",
                Gps.class), Gps.CREATOR).contains("null"));
        Gps empty = new Gps();
        empty.setGpsTime(new Date(1000));
        roundTrip(empty, Gps.CREATOR);
        assertFalse(roundTrip(fromJson("{'userBsisId':501,'userBsisOuId':101,'userBsisOuLatitude':52.08,'userBsisOuLongitude':-21.24,"
                + "'apiPath':'http://localhost/api/','apiUserLogin':'remiza','apiPasswordHash':'hash','showErrors':true}",
                ServiceConfiguration.class), ServiceConfiguration.CREATOR).contains("null"));
        roundTrip(new ServiceConfiguration(), ServiceConfiguration.CREATOR);
    }
}
