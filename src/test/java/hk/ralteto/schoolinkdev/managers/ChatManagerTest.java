/*
 * Robolectric tests send locally written chat messages through ChatManager and follow each
 * message's deliveryStatus in the database: 1 while sending, 2 after a failure, 0 after a fetch of
 * all chats. The test reads results from two places. The callback collects the server's created
 * messages, and stored() re-reads rows by id. Network failure comes from swapping the shared
 * OkHttpClient on APIHttpClient for one whose interceptor throws. The swap must be undone before
 * the retry, or the retry would fail as well.
 */
package hk.ralteto.schoolinkdev.managers;

import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delivery status of a chat message written here, from waiting to sent, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();

    /** What the conversation is told: the messages the server created. */
    private final List<ChatMessages> created = new ArrayList<>();

    /**
     * The callback only records created messages. onSuccess and onFailure do nothing, so outcomes
     * are judged from the created list and the stored status.
     */
    private final ChatManager.CreateMessageCallback callback = new ChatManager.CreateMessageCallback() {
        @Override
        public void onMessageCreated(ChatMessages message) {
            created.add(message);
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * Every message goes to chat 101, the chat that getChatMessages(101, ...) fetches later.
     */
    private static LocalChatMessages write(String text, String path) {
        return LocalChatMessages.createMessage(101, "Chan Tai Man", 1, text, path, "", "Sending");
    }

    /**
     * Reads the row again by id, so the test sees the saved deliveryStatus rather than the stale
     * object in memory; the result is null once the row is deleted.
     */
    private static LocalChatMessages stored(LocalChatMessages message) {
        return new Select().from(LocalChatMessages.class).where("id = ?", message.getId()).executeSingle();
    }

    /**
     * Saves a message with a forced status and never sends it, so only the later fetches can
     * change that status.
     */
    private static LocalChatMessages stored(String text, int status) {
        LocalChatMessages message = write(text, null);
        message.deliveryStatus = status;
        message.save();
        return message;
    }

    @Test
    public void aMessageIsSentOnceWhileSendingKeptWhenItFailsSentAgainAndAFetchOfAllChatsPutsItBackToWaiting() throws Exception {
        login("teacher", "teacher-pass");

        // Sending (1): a second send while the first is under way sends nothing.
        LocalChatMessages hello = write("Hello", null);
        ChatManager.sendChatMessage(app, hello, callback);
        // The status is already 1 right after the call returns, before any network reply.
        assertEquals(1, stored(hello).deliveryStatus);
        ChatManager.sendChatMessage(app, hello, callback);
        waitFor(() -> created.size() == 1);
        // The pause gives a duplicate send time to show up in created before the count is checked.
        Thread.sleep(300);
        assertEquals(1, created.size());
        assertEquals("Hello", created.get(0).content);
        // A null row means the local copy was deleted once the server created the message.
        assertEquals(null, stored(hello));

        // Failed (2): the message is kept, and the next send, once the network is back, sends it.
        OkHttpClient client = APIHttpClient.getInstance().client;
        // Every call on the shared client now fails with IOException. The original client is kept
        // in a local variable so it can be put back.
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        LocalChatMessages late = write("Running late", null);
        ChatManager.sendChatMessage(app, late, callback);
        waitFor(() -> stored(late).deliveryStatus == 2);
        // The original client is restored only after status 2 has been seen, so the failed attempt
        // really ran offline.
        APIHttpClient.getInstance().client = client;
        assertEquals(2, stored(late).deliveryStatus);
        assertEquals(1, created.size());
        ChatManager.sendChatMessage(app, late, callback);
        waitFor(() -> created.size() == 2);
        assertEquals("Running late", created.get(1).content);

        // A conversation's fetch leaves the statuses; a fetch of all chats puts them back to waiting.
        LocalChatMessages sending = stored("Sending", 1), failed = stored("Failed", 2);
        Done group = new Done(), all = new Done();
        ChatManager.getGroupChatMessages(101, 1, group);
        assertTrue(group.get());
        assertEquals(1, stored(sending).deliveryStatus);
        assertEquals(2, stored(failed).deliveryStatus);
        ChatManager.getChatMessages(101, all);
        assertTrue(all.get());
        // Both forced statuses, 1 and 2, return to 0 after the fetch of all chats.
        assertEquals(0, stored(sending).deliveryStatus);
        assertEquals(0, stored(failed).deliveryStatus);

        // A file of a type the device doesn't know goes without a content type.
        File scan = new File(app.getCacheDir(), "scan");
        // Three bytes in a file named without an extension, so no type can be derived from the
        // name.
        Files.write(scan.toPath(), new byte[]{1, 2, 3});
        ChatManager.sendChatMessage(app, write("", scan.getPath()), callback);
        waitFor(() -> created.size() == 3);
        // The path is also passed as the assertion message, so a failure prints it.
        assertTrue(created.get(2).attachmentPath, created.get(2).attachmentPath.endsWith("/scan"));
    }
}
