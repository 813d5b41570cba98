package com.dorrevik.fragment.message;

import android.content.Context;

import com.dorrevik.data.ApiUrls;
import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.util.PrefsUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages' local state: the keys of the messages read, kept in the SDK's preferences, and
 * where each category's icon lies on the server.
 */
public final class MessageStore {
    private static final String KEY_READ = "dj_msg_read";

    public static void markRead(Context context, MsgContentTO message) {
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> read = (List<String>) PrefsUtil.getObject(context, KEY_READ, type);
        if (read == null) {
            read = new ArrayList<String>();
        }
        if (!read.contains(message.getMsgKey())) {
            read.add(message.getMsgKey());
            PrefsUtil.putObject(context, KEY_READ, read);
        }
    }

    public static String getIconUrl(int category) {
        return ApiUrls.msgIconUrl(category);
    }
}
