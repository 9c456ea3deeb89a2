/*
 * Drives the app with Robolectric from sign-in to the chat screens, then checks each result twice:
 * on screen (adapters, menus, started intents) and at the server, by calling its API as another
 * user's app would. Each test first calls openChat to sign in and open the group list. It then
 * calls openGroup to open a conversation once that conversation's first fetch has ended, and uses
 * waitFor to poll until the asynchronous work settles. The online field links offline() to the
 * @After method, so whatever a test changed in the network is undone before the work manager is
 * restored. Server-side checks go through post, serverGroup and serverTexts, and each blocks for
 * up to ten seconds on the answer.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import hk.schoolink.skhycmcj.R;

/**
 * The chat jobs from the app's start against the stand-in server and its MQTT broker: the group
 * list, a group's page and members, a conversation (read marks, text, image and file, a failed
 * message resent, live messages), and the rules they rest on (delivery status, pages, order).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own AppStart and
     * its own copy of the online field.
     */
    private final AppStart start = new AppStart();

    /** Brings the network back after a test that took it away (see offline), or undoes what the test changed in it. */
    private Runnable online = () -> { };

    /**
     * Runs even when a test fails. Without it, a client that throws on every call would stay on
     * the APIHttpClient singleton, along with a null active network or a throttled dispatcher, and
     * the next test would inherit them.
     */
    @After
    public void restoreTheNetworkAndTheWorkManager() {
        online.run();
        AppStart.restoreWorkManager();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void theGroupListShowsTheUsersGroupsWithUnreadCountsAndSearchFiltersIt() throws Exception {
        ChatListFragment list = openChat("teacher");
        // Polls for the unread count as well as the row count, so the assertions below read a list
        // that has both the groups and their counts in it.
        waitFor(() -> list.adapter.getCount() == 2 && group(list, 0).unreadCount == 1);
        // The newest group first; the parent's message in it is unread for the teacher.
        assertEquals("3A parents", group(list, 0).groupName);
        assertEquals("Staff room", group(list, 1).groupName);
        assertEquals(0, group(list, 1).unreadCount);

        // The support action bar is a Toolbar with appcompat's action_bar id, and the search item
        // is taken from its menu.
        Toolbar bar = start.controller.get().findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().findItem(R.id.message_search).expandActionView();
        ((SearchView) bar.getMenu().findItem(R.id.message_search).getActionView()).setQuery("staff", false);
        waitFor(() -> list.adapter.getCount() == 1);
        assertEquals("Staff room", group(list, 0).groupName);
        // Collapsing the search view clears the query, and the wait shows that both groups come
        // back.
        bar.getMenu().findItem(R.id.message_search).collapseActionView();
        waitFor(() -> list.adapter.getCount() == 2);
    }

    @Test
    public void aGroupIsCreatedAndEditedOnItsPage() throws Exception {
        ChatListFragment list = openChat("teacher");
        // The school leaves groups to chat admins: the list's menu, built again on coming back, knows the teacher is one.
        reenterWithContacts(list, 101);
        assertTrue(menuItem(R.id.add_chat_group).isVisible());
        shadowOf(start.controller.get()).clickMenuItem(R.id.add_chat_group);
        String url = pageUrl();
        assertTrue(url, url.contains("/chat/addChatGroup?access_token=") && url.endsWith("&userID=101"));
        // The page is saved with the parent, user 102, as the group's one member.
        savePage(url, "Trip helpers", "102");
        // Saving returns the screen to the very same list fragment, which now holds the new group
        // as a third row.
        waitFor(() -> start.shown() == list && list.adapter.getCount() == 3);

        ChatMessageFragment chat = openGroup(list, "Trip helpers");
        // The edit item lives on the conversation's menu, not the list's.
        shadowOf(start.controller.get()).clickMenuItem(R.id.edit_chat_group);
        url = pageUrl();
        assertTrue(url, url.contains("/chat/editChatGroup/" + chat.chatGroup.groupID + "/?access_token="));
        savePage(url, "Trip helpers 4B", "102");
        waitFor(() -> start.shown() == chat);
        // Asks the local store with the new name's part "4B" and expects one group, so the edit
        // reached the app's own data and not only the server.
        assertEquals(1, ChatGroups.getAllGroups("4B").size());
    }

    @Test
    public void aParentWhoIsNoChatAdminHasNoButtonToCreateAGroup() throws Exception {
        // User 102 is the parent. The same path that shows the add button to the teacher runs
        // here, and the button stays hidden.
        reenterWithContacts(openChat("parent"), 102);
        assertFalse(menuItem(R.id.add_chat_group).isVisible());
    }

    @Test
    public void theConversationTitleOpensTheGroupsMembers() throws Exception {
        openGroup(openChat("teacher"), "3A parents");
        // The conversation replaces the action bar's title with a custom TextView that holds the
        // group name.
        assertEquals("3A parents", ((TextView) start.controller.get().getSupportActionBar().getCustomView()).getText().toString());
        start.controller.get().getSupportActionBar().getCustomView().performClick();
        waitFor(() -> start.shown() instanceof ChatGroupMemberFragment);
        String url = pageUrl();
        // Group 1 is "3A parents" in every test of this class.
        assertTrue(url, url.contains("/chat/viewChatGroupMembers/1?access_token="));
        assertEquals("3A parents", start.controller.get().getTitle().toString());
    }

    @Test
    public void aConversationLoadsItsMessagesMarksThemReadAndSendsText() throws Exception {
        ChatMessageFragment chat = openGroup(openChat("teacher"), "3A parents");
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);
        // The adapter keeps the newest message at index 0, so the list reads in reverse order of
        // posting.
        assertEquals(List.of("Thank you!", "Welcome to the 3A parents group."), texts(chat));
        // The parent's message is marked read at the server and here.
        waitFor(() -> ChatMessages.getUnreadMessageIDs(1).isEmpty());
        // The server's count is read for the teacher (101), whose unread message this was.
        assertEquals(0, serverGroup(101, 1).get("unreadCount").getAsInt());

        chat.messageField.setText("See you at 3pm");
        chat.sendButton.performClick();
        // Straight after the click, the text sits in pendingMessages before any answer from the
        // server.
        assertEquals("See you at 3pm", chat.messageAdapter.pendingMessages.get(0).content);
        // A send is finished once pendingMessages is empty and the message has moved into
        // messages, making three.
        waitFor(() -> chat.messageAdapter.pendingMessages.isEmpty() && chat.messageAdapter.messages.size() == 3);
        assertEquals("See you at 3pm", chat.messageAdapter.messages.get(0).content);
        // Read as the parent, so the server shows the teacher's message to the other member,
        // oldest first.
        assertEquals(List.of("Welcome to the 3A parents group.", "Thank you!", "See you at 3pm"), serverTexts(102, 1));
        // Nothing is left in the local unsent store once the send succeeded.
        assertTrue(LocalChatMessages.getGroupMessages(1).isEmpty());
    }

    @Test
    public void anImageIsSentThenShownFullSizeAndShared() throws Exception {
        ChatMessageFragment chat = openGroup(openChat("teacher"), "3A parents");
        File photo = new File(start.app.getCacheDir(), "class-photo.png");
        // An 8x8 PNG in the cache directory gives the picker a real image file to hand back.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        pick(chat, 2, photo);
        // attachedPath is set only once the picker's result has been handled, so the send must
        // wait for it.
        waitFor(() -> chat.attachedPath != null);
        chat.sendButton.performClick();
        waitFor(() -> chat.messageAdapter.pendingMessages.isEmpty() && chat.messageAdapter.messages.size() == 3);
        ChatMessages sent = chat.messageAdapter.messages.get(0);
        assertTrue(sent.attachmentPath, sent.attachmentPath.endsWith("class-photo.png"));

        // row() lays the list out first; without that, no view holder exists for position 0.
        row(chat, 0).findViewById(R.id.messageImage).performClick();
        waitFor(() -> start.shown() instanceof ChatPhotoViewFragment && start.shown().getView() != null);
        ChatPhotoViewFragment photoView = (ChatPhotoViewFragment) start.shown();
        assertTrue(photoView.imageUri, photoView.imageUri.endsWith(sent.attachmentPath));

        shadowOf(start.controller.get()).clickMenuItem(R.id.share);
        // The share goes through a chooser, and the real ACTION_SEND intent is carried in its
        // EXTRA_INTENT.
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI under the app's provider authority, not a file URI.
        assertEquals("hk.schoolink.skhycmcj.provider", stream.getAuthority());
    }

    @Test
    public void aFileIsSentAndItsMessageOpensIt() throws Exception {
        ChatMessageFragment chat = openGroup(openChat("teacher"), "3A parents");
        File minutes = new File(start.app.getCacheDir(), "minutes.txt");
        Files.write(minutes.toPath(), "Meeting minutes".getBytes());
        pick(chat, 0, minutes);
        waitFor(() -> chat.attachedPath != null);
        // The attachment's file name is shown before sending.
        assertEquals("minutes.txt", chat.attachedName.getText().toString());
        chat.sendButton.performClick();
        waitFor(() -> chat.messageAdapter.pendingMessages.isEmpty() && chat.messageAdapter.messages.size() == 3);
        ChatMessages sent = chat.messageAdapter.messages.get(0);
        // Tapping the text of a file message starts an ACTION_VIEW intent.
        row(chat, 0).findViewById(R.id.messageText).performClick();
        Intent view = started(Intent.ACTION_VIEW);
        // Downloads the viewed URL to prove the server stored the file's own bytes.
        try (Response file = new OkHttpClient().newCall(new Request.Builder().url(view.getData().toString()).build()).execute()) {
            assertEquals("Meeting minutes", file.body().string());
        }
    }

    @Test
    public void aFailedMessageStaysPendingAndIsResentWhenTheNetworkReturns() throws Exception {
        ChatMessageFragment chat = openGroup(openChat("teacher"), "3A parents");
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);
        // From here every API call throws and no network is active, until online runs.
        offline();
        chat.messageField.setText("Are you there?");
        chat.sendButton.performClick();
        // A status of 2 is what the test name calls failed. The message is still pending, not
        // dropped.
        waitFor(() -> chat.messageAdapter.pendingMessages.get(0).deliveryStatus == 2);
        // The adapter's count includes pending rows: the 2 stored messages plus the 1 that failed.
        assertEquals(3, chat.messageAdapter.getItemCount());

        // Restoring the network broadcasts CONNECTIVITY_ACTION, and that broadcast is what the
        // screen resends on.
        online.run();
        waitFor(() -> chat.messageAdapter.pendingMessages.isEmpty() && chat.messageAdapter.messages.size() == 3);
        assertEquals("Are you there?", chat.messageAdapter.messages.get(0).content);
        assertEquals(List.of("Welcome to the 3A parents group.", "Thank you!", "Are you there?"), serverTexts(102, 1));
    }

    @Test
    public void aMessageToAGroupThatNoLongerHasTheSenderIsMarkedFailed() throws Exception {
        ChatMessageFragment chat = openGroup(openChat("parent"), "3A parents");
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);
        // The group's admin, the teacher, takes the parent out of the group on its page.
        CompletableFuture<String> token = new CompletableFuture<>();
        // The token comes through a callback, so a future bridges it to this thread.
        OAuthManager.requestAccessToken(start.controller.get(), token::complete);
        waitFor(token::isDone);
        // The form is posted as the teacher, the group's admin, with an empty memberIDs field,
        // which removes the parent.
        try (Response saved = new OkHttpClient().newCall(new Request.Builder()
                .url(OAuthManager.getOAuthDomain(start.app) + "/chat/editChatGroup/1/?access_token=" + token.get() + "&userID=101")
                .post(new FormBody.Builder().add("groupName", "3A parents").add("memberIDs", "").build()).build()).execute()) {
            assertEquals(200, saved.code());
        }
        // null means the server no longer lists group 1 for the parent.
        assertEquals(null, serverGroup(102, 1));

        chat.messageField.setText("Is the trip still on?");
        chat.sendButton.performClick();
        // The network is up this time, yet the send ends in status 2 because the server refuses a
        // sender who is not a member.
        waitFor(() -> chat.messageAdapter.pendingMessages.get(0).deliveryStatus == 2);
        // The teacher's view of the group shows that no third message was stored.
        assertEquals(List.of("Welcome to the 3A parents group.", "Thank you!"), serverTexts(101, 1));
    }

    @Test
    public void aMessageAnotherUserPostsArrivesLiveAndLeavingTheConversationStopsTheService() throws Exception {
        ChatMessageFragment chat = openGroup(openChat("teacher"), "3A parents");
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);
        // The system's part: it runs the service that the conversation started.
        Intent started = startedService();
        // Create, then one start command with flags 0 and startId 1, as the system would deliver
        // it.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1);
        // The service is ready for live messages only once the server's broker has its topic among
        // the subscriptions.
        waitFor(() -> start.app.server.subscribed.contains(service.get().getTopic()));

        // The parent posts through the API, so the message can reach the open conversation only
        // through the service.
        post("/api/createChatMessage", Map.of("userID", "102", "groupID", "1", "content", "On our way"));
        waitFor(() -> chat.messageAdapter.messages.size() == 3);
        assertEquals("On our way", chat.messageAdapter.messages.get(0).content);
        // A message that arrives live is marked read as well, just like one that was fetched.
        waitFor(() -> ChatMessages.getUnreadMessageIDs(1).isEmpty());

        start.controller.get().onBackPressed();
        waitFor(() -> start.shown() instanceof ChatListFragment);
        // The list has the plain title again, not the group's button.
        assertEquals(0, start.controller.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        // Leaving the conversation asks for ChatService to be stopped; the test checks that
        // request and then destroys the service itself.
        Intent stopped = shadowOf(start.app).getNextStoppedService();
        assertEquals(new ComponentName(start.app, ChatService.class), stopped.getComponent());
        service.destroy();
        // Destroying the service closes its MQTT connection.
        assertFalse(service.get().mqttClient.isConnected());
    }

    // ------------------------------------------------------------------ the rules

    @Test
    public void theConversationShowsTheNewestTwoPagesAndLoadsTheNextAtTheEndWithoutRepeatingOne() throws Exception {
        // With the two seeded messages, the group holds 64 messages before the list opens.
        for (int i = 1; i <= 62; i++) post("/api/createChatMessage", Map.of("userID", "102", "groupID", "1", "content", "p" + i));
        ChatListFragment list = openChat("teacher");
        // The list's own fetch is done; one more message comes after it.
        for (int i = 0; i < 50; i++) {
            waitFor(() -> true);
            Thread.sleep(20);
        }
        post("/api/createChatMessage", Map.of("userID", "102", "groupID", "1", "content", "p63"));
        ChatMessageFragment chat = openGroup(list, "3A parents");
        // The stored page, then two with the one that the fetch brought: the 60 newest of 65.
        waitFor(() -> chat.messageAdapter.getItemCount() == 60);
        assertEquals("p63", texts(chat).get(0));
        assertEquals("p4", texts(chat).get(59));

        // A message sent since moves the stored pages on by one: the next page repeats none.
        chat.messageField.setText("mine");
        chat.sendButton.performClick();
        // The sent message makes 61 rows. The next page has to start after p4 and not repeat it.
        waitFor(() -> chat.messageAdapter.messages.size() == 61);
        // Scrolled to the oldest row shown, the next page is loaded.
        chat.recyclerView.scrollToPosition(60);
        row(chat, 60);
        // The wait accepts more than 66 so that the exact assertion after it catches a repeated
        // row instead of waiting forever.
        waitFor(() -> chat.messageAdapter.messages.size() >= 66);
        assertEquals(66, chat.messageAdapter.messages.size());
        assertEquals("mine", texts(chat).get(0));
        // The last five rows are what remains of the 65 messages: p3, p2, p1 and the two seeded
        // messages.
        assertEquals(List.of("p3", "p2", "p1", "Thank you!", "Welcome to the 3A parents group."), texts(chat).subList(61, 66));
    }

    @Test
    public void unsentMessagesShowNewestFirstBelowTheStoredOnesAndAreSentOldestFirstWhenTheScreenComesBackOnline() throws Exception {
        ChatListFragment list = openChat("teacher");
        ChatMessageFragment chat = openGroup(list, "3A parents");
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);
        offline();
        // Both sends happen while offline, so both go into the local unsent store.
        for (String text : new String[]{"first", "second"}) {
            chat.messageField.setText(text);
            chat.sendButton.performClick();
        }
        // The second stored unsent message reaching status 2 means both attempts have ended.
        waitFor(() -> LocalChatMessages.getGroupMessages(1).get(1).deliveryStatus == 2);
        List<String> shown = List.of("second", "first", "Thank you!", "Welcome to the 3A parents group.");
        // rows() binds every position, pending ones included, so this checks the order the user
        // sees: unsent messages newest first, then the stored ones.
        assertEquals(shown, rows(chat));

        start.controller.get().onBackPressed();
        waitFor(() -> start.shown() == list);
        ChatMessageFragment back = openGroup(list, "3A parents");
        waitFor(() -> back.messageAdapter.getItemCount() == 4);
        // Reopening shows the unsent messages again, which can only come from the local store.
        assertEquals(shown, rows(back));

        // Left again; the network returns while the conversation is closed, and opening it sends them.
        start.controller.get().onBackPressed();
        waitFor(() -> start.shown() == list);
        // The network returns while the list is shown; the conversation is closed and sends
        // nothing yet.
        online.run();
        // One request at a time: the server sees them in the order the app sends them.
        okhttp3.Dispatcher requests = APIHttpClient.getInstance().client.dispatcher();
        // With one request at a time, the server's order matches the app's send order. The cap is
        // put back to 64, OkHttp's default, through online in the @After method.
        requests.setMaxRequests(1);
        online = () -> requests.setMaxRequests(64);
        ChatMessageFragment again = openGroup(list, "3A parents");
        waitFor(() -> again.messageAdapter.pendingMessages.isEmpty() && again.messageAdapter.messages.size() == 4);
        // texts() reads only the sent messages, which are now in the same order the rows showed.
        assertEquals(shown, texts(again));
        // The server received "first" before "second": the oldest unsent message goes out first.
        assertEquals(List.of("Welcome to the 3A parents group.", "Thank you!", "first", "second"), serverTexts(102, 1));
        assertTrue(LocalChatMessages.getGroupMessages(1).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** The message row at the adapter position, laid out (position 0 at the bottom). */
    private static android.view.View row(ChatMessageFragment chat, int position) {
        // Measures and lays the list out at a fixed 1080x1600 so that the RecyclerView creates
        // holders. findViewHolderForAdapterPosition returns null for a position that was not laid
        // out.
        chat.recyclerView.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        chat.recyclerView.layout(0, 0, 1080, 1600);
        RecyclerView.ViewHolder holder = chat.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The texts of the rows as the adapter shows them, from position 0 (the bottom) up. */
    private static List<String> rows(ChatMessageFragment chat) {
        List<String> texts = new ArrayList<>();
        // One holder, created with view type 0, is bound again for each position, so the rows are
        // read without any layout.
        ChatMessageAdapter.ViewHolder holder = chat.messageAdapter.onCreateViewHolder(chat.recyclerView, 0);
        for (int i = 0; i < chat.messageAdapter.getItemCount(); i++) {
            chat.messageAdapter.onBindViewHolder(holder, i);
            texts.add(holder.messageText.getText().toString());
        }
        return texts;
    }

    private ChatListFragment openChat(String username) throws Exception {
        // Runs the app from launch: school choice 1, then a sign-in whose password is the username
        // followed by "-pass".
        start.start();
        start.chooseSchool(1);
        start.signIn(username, username + "-pass");
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        // Waits for the post-sign-in sync so the chat screen starts from stored data.
        start.awaitSync();
        AppMenuFragment menu = (AppMenuFragment) start.shown();
        GridView grid = menu.getView().findViewById(R.id.appMenuGrid);
        for (int i = 0; i < menu.menuItems.size(); i++) {
            // Every grid item whose menuType is 6 is clicked. The wait below expects this to open
            // the chat list.
            if (((AppMenuItems) menu.menuItems.get(i)).menuType == 6) grid.performItemClick(null, i, i);
        }
        waitFor(() -> start.shown() instanceof ChatListFragment && ((ChatListFragment) start.shown()).adapter != null
                && ((ChatListFragment) start.shown()).adapter.getCount() > 0);
        return (ChatListFragment) start.shown();
    }

    /** Once the list stored the user's contacts, a group is opened and left: the list's menu is built again. */
    private void reenterWithContacts(ChatListFragment list, int userID) {
        // The menu is built again only after the user's contact record is stored, because
        // visibility of the add button depends on it.
        waitFor(() -> ChatUsers.findUser(userID) != null);
        openGroup(list, "3A parents");
        start.controller.get().onBackPressed();
        waitFor(() -> start.shown() == list);
    }

    private android.view.MenuItem menuItem(int id) {
        Toolbar bar = start.controller.get().findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    private static ChatGroups group(ChatListFragment list, int position) {
        return (ChatGroups) list.adapter.groups.get(position);
    }

    private ChatMessageFragment openGroup(ChatListFragment list, String name) {
        // A one-element array, because the lambda cannot assign a local variable. If names repeat,
        // the last match wins.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.adapter.getCount(); i++) {
                if (group(list, i).groupName.equals(name)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The click goes through the ListView, so the fragment's item listener runs as it would on
        // a tap.
        list.getListView().performItemClick(null, at[0], at[0]);
        // The conversation's own fetch has ended (ResendPendingRunnable has loaded the next page): a message
        // sent before that could be read back by that load and added again by its send.
        waitFor(() -> start.shown() instanceof ChatMessageFragment && ((ChatMessageFragment) start.shown()).messageAdapter != null
                && ((ChatMessageFragment) start.shown()).messageAdapter.pageOffset > ChatMessages.PAGE_SIZE);
        return (ChatMessageFragment) start.shown();
    }

    private static List<String> texts(ChatMessageFragment chat) {
        List<String> texts = new ArrayList<>();
        for (ChatMessages message : chat.messageAdapter.messages) texts.add(message.content);
        return texts;
    }

    /** The URL that the shown web screen loaded, once its token came. */
    private String pageUrl() {
        // Polls until the shown screen is a web fragment and its WebView has loaded some URL,
        // which happens only after the token arrives.
        waitFor(() -> start.shown() instanceof hk.ralteto.schoolinkdev.base.BaseWebFragment
                && shadowOf(((hk.ralteto.schoolinkdev.base.BaseWebFragment) start.shown()).webView).getLastLoadedUrl() != null);
        return shadowOf(((hk.ralteto.schoolinkdev.base.BaseWebFragment) start.shown()).webView).getLastLoadedUrl();
    }

    /** The group page's part: its form is posted, and the page it answers with follows its link. */
    private void savePage(String url, String groupName, String memberIDs) throws IOException {
        String html;
        // Posts the form straight to the loaded URL with the page's two fields, doing what the
        // page's own submit would do.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url)
                .post(new FormBody.Builder().add("groupName", groupName).add("memberIDs", memberIDs).build()).build()).execute()) {
            html = page.body().string();
        }
        // The answer's script navigates to a chat:onGroupUpdated:<id> link, and the regex takes
        // that link out of the HTML.
        Matcher link = Pattern.compile("location.href = '(chat:onGroupUpdated:\\d+)'").matcher(html);
        assertTrue(html, link.find());
        android.webkit.WebView webView = ((hk.ralteto.schoolinkdev.base.BaseWebFragment) start.shown()).webView;
        // Hands the link to the app's WebViewClient. A true result means the app handled it and
        // did not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
    }

    /** Taps the attach button, the dialog's item, and plays the picker's part with the file. */
    private void pick(ChatMessageFragment chat, int item, File file) {
        chat.attachButton.performClick();
        // The dialog's item index picks the kind of attachment, such as 0 for a file and 2 for an
        // image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idles the main looper so the click's picker request is actually started before it is
        // read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent request = shadowOf(start.controller.get()).getNextStartedActivityForResult().intent;
        // Answers that exact request with RESULT_OK and the file's URI, as a picker would.
        shadowOf(start.controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The activity the app started with the action, once it has. */
    private Intent started(String action) {
        Intent[] found = {null};
        waitFor(() -> {
            // Takes started activities off the queue until one has the action. Those skipped
            // before it are consumed, and the loop continues across polls until the activity
            // appears.
            for (Intent intent = shadowOf(start.app).getNextStartedActivity(); found[0] == null && intent != null; intent = shadowOf(start.app).getNextStartedActivity()) {
                if (action.equals(intent.getAction())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Intent startedService() {
        // Drains the queue of started services and returns the first that targets ChatService.
        // With none, the test fails at once, without waiting.
        for (Intent intent = shadowOf(start.app).getNextStartedService(); intent != null; intent = shadowOf(start.app).getNextStartedService()) {
            if (new ComponentName(start.app, ChatService.class).equals(intent.getComponent())) return intent;
        }
        throw new AssertionError("ChatService was not started");
    }

    /** The network drops: requests fail and no network is active, until online runs. */
    private void offline() {
        // Keeps the working client and the active NetworkInfo so that online can put both back.
        OkHttpClient client = APIHttpClient.getInstance().client;
        ShadowConnectivityManager connectivity = shadowOf(start.app.getSystemService(ConnectivityManager.class));
        NetworkInfo network = start.app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // The interceptor throws before any request leaves, so every API call ends in an
        // IOException.
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        connectivity.setActiveNetworkInfo(null);
        online = () -> {
            // online resets itself first, so it runs only once and the @After call after a manual
            // online.run() does nothing.
            online = () -> { };
            APIHttpClient.getInstance().client = client;
            connectivity.setActiveNetworkInfo(network);
            // Broadcasts the connectivity change so that the app's receivers react as they would
            // on a real reconnection.
            start.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        };
    }

    /** Another user's app calling the server. */
    private static JsonObject post(String path, Map<String, String> params) throws Exception {
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        // Bridges APIHttpClient's callback to a future: data completes it and an exception fails
        // it.
        APIHttpClient.post(path, params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject data) {
                answer.complete(data);
            }

            @Override
            public void onException(int statusCode, Exception e) {
                answer.completeExceptionally(e);
            }
        });
        // Waits for up to ten seconds. A timeout throws TimeoutException, and a failed call
        // rethrows wrapped in ExecutionException.
        return answer.get(10, TimeUnit.SECONDS);
    }

    /** The group as the server lists it for the user. */
    private static JsonObject serverGroup(int userID, int groupID) throws Exception {
        // Scans the "data" array of the user's groups. null means the server does not list the
        // group for that user.
        for (JsonElement g : post("/api/getChatGroups", Map.of("userID", "" + userID)).getAsJsonArray("data")) {
            if (g.getAsJsonObject().get("groupID").getAsInt() == groupID) return g.getAsJsonObject();
        }
        return null;
    }

    /** The group's messages as the server gives them to the user, in the order it took them. */
    private static List<String> serverTexts(int userID, int groupID) throws Exception {
        List<String> texts = new ArrayList<>();
        // Uses an early lastUpdateTime, and the tests rely on it to get the group's whole history
        // in the server's order.
        for (JsonElement m : post("/api/getChatMessages", Map.of("userID", "" + userID, "groupID", "" + groupID, "lastUpdateTime", "2010-01-01 00:00:00")).getAsJsonArray("data")) {
            texts.add(m.getAsJsonObject().get("content").getAsString());
        }
        return texts;
    }
}
