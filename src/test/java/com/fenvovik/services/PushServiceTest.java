/*
 * Runs PushService through Robolectric's ServiceController, with login state from loggedIn and the
 * device data the base class's server holds. The service polls on a thread kept in its myThread
 * field and broadcasts each list as "action.update" with a serializable "result" extra. Sound is
 * observed through a SoundPool shadow that records stop calls next to Robolectric's own record of
 * loads and plays, reached by reading the service's soundPool field by reflection. The After
 * method destroys the service and joins the poller, and nextBroadcastList clears the broadcasts so
 * each call waits for a fresh list.
 */
package com.fenvovik.services;

import android.content.Intent;
import android.media.SoundPool;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.bean.EquipList;
import com.fenvovik.util.SpUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm service rings while a device warns and voice is on, stops otherwise, and broadcasts the list. */
@Config(shadows = PushServiceTest.StopRecordingSoundPool.class)
public class PushServiceTest extends AppTestBase {

    /** Robolectric's SoundPool shadow, which also records the streams stopped. */
    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
        /**
         * Stream ids passed to stop, in call order; the tests expect a single stop of stream 1.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamID) {
            // Only records the id and calls no super method.
            stopped.add(streamID);
        }
    }

    /**
     * Stays null when a test never starts the service, which destroyService checks.
     */
    private ServiceController<PushService> controller;

    /** Destroys the service and wakes its polling thread, so no late poll reaches a later test. */
    @After
    public void destroyService() throws InterruptedException {
        if (controller != null) {
            controller.destroy();
            // The thread is read from the destroyed service, interrupted to wake it from any wait,
            // and then joined for at most 2 seconds.
            Thread poller = ReflectionHelpers.getField(controller.get(), "myThread");
            poller.interrupt();
            poller.join(2000);
        }
    }

    private StopRecordingSoundPool pool() {
        // Shadow.extract returns this class's shadow because the Config annotation installs it for
        // SoundPool.
        return Shadow.extract(ReflectionHelpers.getField(controller.get(), "soundPool"));
    }

    /** Waits for the next list the service broadcasts and returns it. */
    @SuppressWarnings("unchecked")
    private static List<EquipList> nextBroadcastList() {
        // A one-element array lets the lambda store the intent it finds while still returning a
        // boolean.
        Intent[] broadcast = new Intent[1];
        waitFor("the list broadcast", () -> (broadcast[0] = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> "action.update".equals(i.getAction())).findFirst().orElse(null)) != null);
        // Clearing makes the next call wait for a newer broadcast instead of finding this one
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return (List<EquipList>) broadcast[0].getSerializableExtra("result");
    }

    @Test
    public void ringsWhileADeviceWarnsAndStopsWhenItIsNormal() throws Exception {
        loggedIn("3", "0");
        // The first poll is expected to list two devices, with the second one warning.
        controller = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        List<EquipList> list = nextBroadcastList();
        assertEquals(2, list.size());
        assertEquals("1", list.get(1).getIswarn());
        // Firing the load-complete callback for the ring sound is expected to make the service
        // play it without stopping any stream.
        pool().notifyResourceLoaded(R.raw.ring, true);
        assertTrue(pool().wasResourcePlayed(R.raw.ring));
        assertTrue(pool().stopped.isEmpty());

        // Reports FV-1002 to the server with new readings; a second start command makes the
        // service poll again, and the list shows no warning and stream 1 stopped.
        DeviceStandIn.report(server.root(), "FV-1002", "220", "4", "50", "35");
        controller.startCommand(0, 2);
        assertEquals("0", nextBroadcastList().get(1).getIswarn());
        assertEquals(List.of(1), pool().stopped);
    }

    @Test
    public void voiceOffKeepsItSilentAndTheVoiceBroadcastsAreObeyed() {
        loggedIn("3", "0");
        // Voice is switched off before the service starts, so it is expected never to load the
        // ring.
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "voice", "yuyin", false);
        controller = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        nextBroadcastList();
        // The shadow refuses to report a sound that was never loaded.
        assertThrows(IllegalArgumentException.class, () -> pool().notifyResourceLoaded(R.raw.ring, true));
        // Even when silent, the service stops stream 1 once.
        assertEquals(List.of(1), pool().stopped);

        // The flag is turned back on before the open broadcast, so the fresh list and the ring
        // load that follow see voice on.
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "voice", "yuyin", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushService.OPENVOICEBROADCAST));
        nextBroadcastList();
        pool().notifyResourceLoaded(R.raw.ring, true);
        assertTrue(pool().wasResourcePlayed(R.raw.ring));

        // Cleared so the wait sees only the stop caused by the close broadcast.
        pool().stopped.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushService.CLOSEVOICEBROADCAST));
        waitFor("the stop", () -> !pool().stopped.isEmpty());
    }
}
