/*
 * Shows two ways to consume events: a typed listener whose callback prints each converted message,
 * and an observable read once after polling has stopped.
 */
package li.rudin.rt.remote.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import li.rudin.rt.api.observable.Observable;
import li.rudin.rt.remote.RTEventListener;
import li.rudin.rt.remote.RTRemote;

/**
 * Prints each "message" event and, on Enter, stops and prints the latest "count". Argument: the server's URL.
 */
public class RemoteExample {

    /**
     * Public fields are filled by name from each event's data.
     */
    public static class Message {
        public String user;
        public String text;
    }

    public static void main(final String[] args) throws Exception {
        final RTRemote remote = new RTRemote(args[0]);
        remote.addListener("message", new RTEventListener<Message>() {
            @Override
            public Class<Message> getEventType() {
                return Message.class;
            }

            @Override
            public void onEvent(final Message event) {
                System.out.println(event.user + ": " + event.text);
            }
        });
        final Observable<Integer> count = remote.observable("count", Integer.class);
        // Blocks until a line or the end of standard input arrives; events keep printing
        // meanwhile.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        remote.stop();
        // Read after stop, so the value is the last one received before polling ended.
        System.out.println("count: " + count.get());
    }
}
