/*
 * Drives the team workspace feature from two sides: tests call the studio's manager directly, then
 * read the results back through the Team Workspaces window, which is opened from the Enterprise
 * menu and found again by its title. The window updates after the manager changes, so UI checks go
 * through await, which reruns a check on the FX thread until it returns something other than null
 * or false. Audit checks read the JSON entries under the home folder's audit_logs directory, and
 * the restart test builds two managers in turn over the same workspaces folder. Each test ends by
 * deleting the workspace it made, and the after-each hook closes any open panel.
 */
package audiomanager.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.Studio;
import audiomanager.TestSupport;
import audiomanager.core.ProjectManager;
import audiomanager.enterprise.TeamWorkspaceManager.Role;
import audiomanager.enterprise.TeamWorkspaceManager.TeamInvite;
import audiomanager.enterprise.TeamWorkspaceManager.TeamWorkspace;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job J14: the Team Workspace window over Studio's manager, the audit trail, a workspace's project
 * loaded into the queue, invites across a restart.
 */
class TeamWorkspaceTest {
    /**
     * The acting user for direct manager calls and, as the viewer test relies on, the user the
     * panel acts as.
     */
    private static final String ME = System.getProperty("user.name");

    @AfterEach
    void closePanel() throws Exception {
        TestSupport.onFx(() -> {
            // The window list is copied first because closing a stage removes it from
            // Window.getWindows() while the loop is still walking it.
            List.copyOf(Window.getWindows()).forEach(w -> {
                if (w instanceof Stage s && "Team Workspaces".equals(s.getTitle())) {
                    s.close();
                }
            });
            return null;
        });
    }

    @Test
    void workspaceJobThroughThePanelsManagerIsAudited() throws Exception {
        Studio studio = TestSupport.studio();
        Parent panel = openPanel(studio);
        TeamWorkspaceManager manager = studio.getTeamWorkspaceManager();

        // The nanoTime suffix keeps this workspace apart from others the shared studio's manager
        // may already hold.
        TeamWorkspace ws = manager.createWorkspace("Band " + System.nanoTime(), "demo", ME, null);
        // Each of these calls is expected to leave one audit action for this workspace:
        // MEMBER_ADD, MEMBER_ROLE, MEMBER_REMOVE and INVITE_CREATE, checked at the end of the
        // test.
        assertTrue(manager.addMember(ws.id, "alice", Role.MEMBER, ME));
        assertTrue(manager.updateMemberRole(ws.id, "alice", Role.ADMIN, ME));
        assertTrue(manager.removeMember(ws.id, "alice", ME));
        TeamInvite invite = manager.createInvite(ws.id, "bob@example.com", Role.VIEWER, ME);

        // Returns only once some list in the panel holds the workspace, so the panel has caught up
        // with the manager before the tables are read.
        select(panel, ws);
        // The invites table is picked out from the panel's tables by its first column header,
        // "Email".
        TableView<?> invites = TestSupport.onFx(() -> (TableView<?>) panel.lookupAll(".table-view").stream()
                .filter(t -> ((TableView<?>) t).getColumns().get(0).getText().equals("Email")).findFirst().orElseThrow());
        assertEquals(List.of(invite), TestSupport.onFx(() -> List.copyOf(invites.getItems())));

        // Writes a 44-byte file in the home folder so the project has an existing file to list.
        File take = Files.write(Path.of(System.getProperty("user.home"), "take.wav"), new byte[44]).toFile();
        ProjectManager.Project project = studio.getProjectManager().createProject("Take", null, List.of(take));
        // The workspaceId metadata entry ties the project to the selected workspace, and
        // updateProject stores the change before Load Project runs.
        project.metadata.put("workspaceId", ws.id);
        studio.getProjectManager().updateProject(project);
        // Clearing the batch queue first means the assertion below sees only what Load Project
        // added.
        TestSupport.onFx(() -> {
            studio.getBatchFiles().clear();
            button(panel, "📋 Load Project").fire();
            return null;
        });
        // Loading the workspace's project puts exactly its one file in the queue.
        assertEquals(List.of(take), TestSupport.onFx(() -> studio.getBatchFiles().stream().map(i -> i.getFile()).toList()));
        TestSupport.onFx(() -> studio.getBatchFiles().removeIf(i -> i.getFile().equals(take)));
        studio.getProjectManager().deleteProject(project.id);

        assertTrue(manager.cancelInvite(invite.id, ME));
        assertTrue(manager.deleteWorkspace(ws.id, ME));
        Set<String> expected = Set.of("CREATE", "MEMBER_ADD", "MEMBER_ROLE", "MEMBER_REMOVE",
                "INVITE_CREATE", "INVITE_CANCELLED", "DELETE");
        // Polled rather than read once, since the entries may reach the files after the calls
        // return; containsAll still passes if other actions for the same workspace are logged too.
        await(() -> auditedActions(ws.id).containsAll(expected));
    }

    @Test
    void pendingInviteIsReadBackAfterARestart() throws Exception {
        String owner = "owner-" + System.nanoTime();
        // A manager of its own, not the studio's, so shutting it down and building a second one
        // acts as a restart over the same files.
        TeamWorkspaceManager first = new TeamWorkspaceManager();
        TeamWorkspace ws = first.createWorkspace("Restart", null, owner, null);
        assertTrue(first.addMember(ws.id, "carol", Role.MEMBER, owner));
        TeamInvite invite = first.createInvite(ws.id, "dave@example.com", Role.MEMBER, owner);
        first.shutdown();
        // A broken workspace file is skipped, not fatal to the start
        Path broken = Path.of(System.getProperty("user.home"), ".audiomanager", "workspaces", "broken.json");
        // A truncated JSON object that cannot be parsed.
        Files.writeString(broken, "{\"name\": ");

        TeamWorkspaceManager second;
        try {
            // The broken file is deleted as soon as the second manager has loaded, even if
            // construction throws, so later tests never see it.
            second = new TeamWorkspaceManager();
        } finally {
            Files.delete(broken);
        }
        try {
            // Two members: the owner and the one member added before the restart.
            assertEquals(2, second.getWorkspace(ws.id).members.size());
            // The pending invite comes back with the same id.
            assertEquals(List.of(invite.id), second.getWorkspaceInvites(ws.id).stream().map(i -> i.id).toList());
            assertTrue(second.cancelInvite(invite.id, owner));
            assertTrue(second.getWorkspaceInvites(ws.id).isEmpty());
            assertTrue(second.deleteWorkspace(ws.id, owner));
        } finally {
            second.shutdown();
        }
    }

    @Test
    void anAdminCannotGiveTheOwnerRole() throws Exception {
        TeamWorkspaceManager manager = TestSupport.studio().getTeamWorkspaceManager();
        String owner = "owner-" + System.nanoTime();
        TeamWorkspace ws = manager.createWorkspace("Roles", null, owner, null);
        assertTrue(manager.addMember(ws.id, "alice", Role.ADMIN, owner));

        // The admin acts on itself: a promotion to OWNER is refused with false, and so is adding a
        // member as OWNER below.
        assertFalse(manager.updateMemberRole(ws.id, "alice", Role.OWNER, "alice"));
        // ADMIN does not carry APPROVE_RESOURCES.
        assertFalse(manager.hasPermission(ws, "alice", TeamWorkspaceManager.Permission.APPROVE_RESOURCES));
        assertFalse(manager.addMember(ws.id, "bob", Role.OWNER, "alice"));
        // The invite path refuses an OWNER role by throwing rather than by returning false.
        assertThrows(IllegalArgumentException.class, () -> manager.createInvite(ws.id, "bob@example.com", Role.OWNER, "alice"));
        assertTrue(manager.deleteWorkspace(ws.id, owner));
    }

    @Test
    void inviteByAViewerIsRefusedWithAMessage() throws Exception {
        Studio studio = TestSupport.studio();
        Parent panel = openPanel(studio);
        TeamWorkspaceManager manager = studio.getTeamWorkspaceManager();
        String owner = "owner-" + System.nanoTime();
        TeamWorkspace ws = manager.createWorkspace("Read only", null, owner, null);
        // The panel's user is only a viewer here, so the invite made through the panel must be
        // refused.
        assertTrue(manager.addMember(ws.id, ME, Role.VIEWER, owner));
        select(panel, ws);

        Button invite = TestSupport.onFx(() -> button(panel, "📧 Invite"));
        // The click opens a dialog that waits for its answer inside the handler, so the click is
        // queued and not waited for.
        Platform.runLater(invite::fire);
        DialogPane dialog = await(() -> TestSupport.onFx(() -> Window.getWindows().stream()
                .map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane d && d.getHeaderText().startsWith("Invite someone"))
                .map(r -> (DialogPane) r).findFirst().orElse(null)));
        TestSupport.onFx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText("eve@example.com");
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // The refusal shows as a label in the panel rather than as an exception, and its text
        // carries the manager's reason.
        Label message = await(() -> TestSupport.onFx(() -> panel.lookupAll(".label").stream()
                .map(l -> (Label) l).filter(l -> l.getText().startsWith("❌ Invite refused")).findFirst().orElse(null)));
        assertTrue(message.getText().contains("Insufficient permissions"));
        // The refused invite was not stored.
        assertTrue(manager.getWorkspaceInvites(ws.id).isEmpty());
        assertTrue(manager.deleteWorkspace(ws.id, owner));
    }

    @Test
    void createdWorkspaceShowsItsActivityAndKeepsItsDetails() throws Exception {
        Studio studio = TestSupport.studio();
        Parent panel = openPanel(studio);
        String name = "Choir " + System.nanoTime();
        Platform.runLater(() -> button(panel, "➕ New Workspace").fire());
        DialogPane dialog = await(() -> TestSupport.onFx(() -> Window.getWindows().stream()
                .map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane d && "Create a new team workspace".equals(d.getHeaderText()))
                .map(r -> (DialogPane) r).findFirst().orElse(null)));
        TestSupport.onFx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText(name);
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // the feed shows the creation once the queued CREATED event has run
        await(() -> TestSupport.onFx(() -> panel.lookupAll(".list-view").stream()
                .map(n -> (ListView<?>) n).filter(l -> !l.getItems().isEmpty()
                        && l.getItems().get(0) instanceof TeamWorkspaceManager.ActivityEntry).findFirst().orElse(null)));
        // The workspace was made through the dialog, so no id is known; it is found in the panel's
        // lists by its unique name.
        TeamWorkspace ws = TestSupport.onFx(() -> (TeamWorkspace) panel.lookupAll(".list-view").stream()
                .map(n -> (ListView<?>) n).flatMap(l -> l.getItems().stream())
                .filter(w -> w instanceof TeamWorkspace t && t.name.equals(name)).findFirst().orElseThrow());

        // a member added meanwhile shows in the details, which stay on the selected workspace
        TeamWorkspaceManager manager = studio.getTeamWorkspaceManager();
        // The member is added through the manager, not the panel, so the members table must
        // refresh on its own; await polls every table for a row with that user id.
        assertTrue(manager.addMember(ws.id, "alice", Role.MEMBER, ME));
        await(() -> TestSupport.onFx(() -> panel.lookupAll(".table-view").stream().map(t -> (TableView<?>) t)
                .anyMatch(t -> t.getItems().stream().anyMatch(m -> m instanceof TeamWorkspaceManager.TeamMember tm && tm.userId.equals("alice")))));
        assertTrue(manager.deleteWorkspace(ws.id, ME));
    }

    /** Opens Enterprise > Team Workspace... in the main window and returns the panel's root. */
    private static Parent openPanel(Studio studio) throws Exception {
        return TestSupport.onFx(() -> {
            MenuBar bar = (MenuBar) studio.getPrimaryStage().getScene().getRoot().lookup(".menu-bar");
            MenuItem item = bar.getMenus().stream().filter(m -> m.getText().equals("Enterprise"))
                    .flatMap(m -> m.getItems().stream()).filter(i -> "Team Workspace...".equals(i.getText()))
                    .findFirst().orElseThrow();
            // The window is looked up in the same FX call right after the fire, so this relies on
            // the menu action showing the stage before it returns.
            item.fire();
            return Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "Team Workspaces".equals(s.getTitle()) && s.isShowing())
                    .findFirst().orElseThrow().getScene().getRoot();
        });
    }

    private static Button button(Parent panel, String text) {
        // Matches the exact button text; a missing button fails the test through orElseThrow.
        return (Button) panel.lookupAll(".button").stream()
                .filter(b -> ((Button) b).getText().equals(text)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static void select(Parent panel, TeamWorkspace ws) throws Exception {
        // Returns true once the workspace is selected and null while no list holds it yet, so
        // await keeps polling.
        await(() -> TestSupport.onFx(() -> {
            for (Node n : panel.lookupAll(".list-view")) {
                ListView<Object> list = (ListView<Object>) n;
                if (list.getItems().contains(ws)) {
                    list.getSelectionModel().select(ws);
                    return true;
                }
            }
            return null;
        }));
    }

    /** The actions the audit log files hold for one workspace. */
    private static Set<String> auditedActions(String workspaceId) throws Exception {
        Set<String> actions = new HashSet<>();
        Path dir = Path.of(System.getProperty("user.home"), ".audiomanager", "audit_logs");
        // Every file in the folder is read, and each holds JSON objects one after another, which
        // JsonStreamParser returns one at a time; entries whose details lack a workspaceId are
        // skipped.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    JsonStreamParser parser = new JsonStreamParser(reader);
                    while (parser.hasNext()) {
                        JsonObject entry = parser.next().getAsJsonObject();
                        JsonElement id = entry.getAsJsonObject("details").get("workspaceId");
                        if (id != null && id.getAsString().equals(workspaceId)) {
                            actions.add(entry.get("action").getAsString());
                        }
                    }
                }
            }
        }
        return actions;
    }

    /** Waits up to 20 s for a non-null, non-false answer. */
    private static <T> T await(Callable<T> check) throws Exception {
        // A 20-second deadline checked after each attempt, so the check always runs at least once,
        // then once every 200 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T answer = check.call();
            // Treating only null and Boolean.FALSE as "not yet" lets one helper serve both boolean
            // checks and lookups that return a node.
            if (answer != null && !Boolean.FALSE.equals(answer)) {
                return answer;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200);
        }
    }
}
