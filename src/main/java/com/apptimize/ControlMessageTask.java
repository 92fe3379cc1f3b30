/*
 * Routes a control Message by its what code to the handler's controller: command, enqueue, flush,
 * transport reset or start, and disable. Any other code goes to the handler's unknown-message
 * path. Settings.flag decides whether a case stops after its own work or carries on into the later
 * cases.
 */
package com.apptimize;

import android.os.Message;

class ControlMessageTask extends Counters {
    final Message message;
    final ControlHandler handler;

    ControlMessageTask(ControlHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        boolean flag = Settings.flag;

        // Each case returns unless the flag is set, in which case it falls through to the next one.
        switch(message.what) {
            case 1:
                handler.controller.handleCommand(message);
                if(!flag) {
                    return;
                }
            case 2:
                handler.controller.enqueueMessage(message);
                if(!flag) {
                    return;
                }
            case 4:
                handler.controller.flush();
                if(!flag) {
                    return;
                }
            case 3:
                // With no transport, case 3 returns even when the flag is set, so a fall-through
                // from case 1, 2 or 4 then never reaches the disable step.
                if(handler.controller.transport == null) {
                    return;
                }

                // With the flag clear, arg1 = 1 resets the transport and returns without starting
                // it, while arg1 = 0 skips the reset and only starts it.
                if(message.arg1 != 0) {
                    handler.controller.transport.reset();
                    if(!flag) {
                        return;
                    }
                }

                handler.controller.transport.start();
                if(!flag) {
                    return;
                }
            case 5:
                handler.controller.disabled = true;
                Apptimize.disable();
                if(!flag) {
                    return;
                }
        default:
            handler.handleUnknown(message);
        }
    }

}
