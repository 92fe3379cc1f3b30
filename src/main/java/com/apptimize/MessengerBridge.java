package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerBridge {

    /*package*/ abstract void recordEvent(String name, long userId);

    /*package*/ abstract void receiveMessage(Message msg);

    /*package*/ abstract void sendMessage(Message msg);

    /*package*/ abstract Messenger getMessenger();

}
