package com.dorrevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.impl.Dorrevik;
import com.dorrevik.oaid.OaidFacade;
import com.dorrevik.oaid.OaidProvider;
import com.dorrevik.stub.StandInServer;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.widget.MsgHintView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The README's example, no test: a game activity starts the SDK, asks for the OAID against the
 * stand-in server and shows one message hint, printing what comes back.
 * Run: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0, new File("stubs/data/server.json"), new File("stubs/data/files"));
        System.setProperty("dorrevik.server", server.url());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Dorrevik.init(game, "10001");
        AtomicInteger answers = new AtomicInteger();

        OaidFacade.getOaid(game, new OaidProvider() {
            public boolean isSupported() {
                return true;
            }

            public String getOaid() {
                return "example-oaid";
            }

            public boolean isLimitTracking() {
                return false;
            }
        }, (res, verdict, limitTracking, expireDate, oaid) -> {
            System.out.println("OAID: " + res + " " + verdict + ", limit tracking " + limitTracking
                    + ", cert expires " + expireDate + ", " + oaid);
            answers.incrementAndGet();
        });

        // The SDK's login sets the current user; the example sets one as it would.
        PrefsUtil.putObject(game, PrefsUtil.KEY_CURRENT_USER, new Gson().fromJson("{userId:1,uid:'u1'}", UserTO.class));
        MsgContentTO message = new Gson().fromJson("{id:7,msgKey:'welcome',title:'Welcome',content:'The server opens tonight'}",
                MsgContentTO.class);
        MsgHintView.showMessage(game, message, shown -> {
            System.out.println("Message hint dismissed: " + shown.getMsgKey());
            answers.incrementAndGet();
        });

        // The hint stays 15 s, then slides out.
        while (answers.get() < 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        server.stop();
    }
}
