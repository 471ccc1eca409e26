/*
 * Manages team workspaces for one JVM: members with roles, email invitations and per-workspace
 * activity feeds. All of these are held in concurrent maps, and workspaces and invites are also
 * mirrored as one JSON file per item under the .audiomanager folder in the user's home directory.
 * The constructor loads those files into the caches and starts an hourly daemon task that marks
 * overdue pending invites as expired. Most workspace and member changes follow one path: look up
 * the cached workspace, check the caller's permission or ownership, change the object, write it to
 * disk, record an audit entry and then notify listeners. A reverse index from user id to workspace
 * ids is kept in step with member lists, so per-user lookups and limits need no scan. Workspace,
 * member and invite changes run in synchronized methods, while reads, activity tracking and the
 * cleanup task use the concurrent collections without the lock.
 */
package audiomanager.enterprise;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Team Workspace Manager for team collaboration.
 * Provides workspace management, member roles, permissions, and activity tracking
 */
public class TeamWorkspaceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TeamWorkspaceManager.class);

    /**
     * Each of these subdirectory names is resolved by the constructor under the .audiomanager
     * folder in the user's home directory.
     */
    private static final String WORKSPACES_DIR = "workspaces";
    private static final String INVITES_DIR = "invites";
    private static final String ACTIVITY_DIR = "activity";

    /**
     * Counted against every workspace id tracked for a user in userWorkspaces, which includes
     * workspaces the user only joined, not just ones they own.
     */
    private static final int MAX_WORKSPACES_PER_USER = 50;
    /**
     * Counts every entry in a workspace's member list, the owner and non-active members included.
     */
    private static final int MAX_MEMBERS_PER_WORKSPACE = 1000;
    /**
     * Invite lifetime; createInvite multiplies it out in long arithmetic: 30 * 24 * 60 * 60 * 1000
     * = 2,592,000,000 ms, which is larger than Integer.MAX_VALUE (2,147,483,647) and would
     * overflow if computed as int.
     */
    private static final int MAX_INVITE_TTL_DAYS = 30;
    /**
     * Per-workspace cap on the in-memory activity list; addActivity drops the oldest entries
     * beyond it.
     */
    private static final int MAX_ACTIVITY_ENTRIES = 10000;

    /**
     * Pretty-printing Gson shared by every save and load of workspaces and invites.
     */
    private final Gson gson;
    private final AuditLogger auditLogger;
    private final Path workspacesDir;
    private final Path invitesDir;
    private final Path activityDir;

    // In-memory cache
    private final Map<String, TeamWorkspace> workspaces = new ConcurrentHashMap<>();
    /**
     * Invites keyed by invite id; finished or expired invites stay here with a changed status
     * rather than being removed.
     */
    private final Map<String, TeamInvite> invites = new ConcurrentHashMap<>();
    /**
     * Activity lists keyed by workspace id, newest entry first; only addActivity fills them and
     * the constructor loads none, so a new manager starts with empty feeds.
     */
    private final Map<String, List<ActivityEntry>> activity = new ConcurrentHashMap<>();
    /**
     * Reverse index from user id to the ids of workspaces listing that user as a member; rebuilt
     * from member lists at load and updated by every method that adds or removes members. The
     * inner sets are plain HashSets, and they are changed only from synchronized methods.
     */
    private final Map<String, Set<String>> userWorkspaces = new ConcurrentHashMap<>();

    // Observability & listeners
    private final List<WorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Single daemon thread, so it does not keep the JVM alive; shutdown stops it.
     */
    private final ScheduledExecutorService cleanupExecutor;
    /**
     * Single optional callback that receives only the event type; setEventListener sets or
     * replaces it, and notifyEvent calls it before the WorkspaceListener list.
     */
    private Consumer<WorkspaceEvent> eventListener;

    /**
     * Builds the paths, creates the directories, starts the hourly invite cleanup and then fills
     * the caches from disk. A failure to create directories is only logged, so construction still
     * succeeds and later saves report their own errors.
     */
    public TeamWorkspaceManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();

        // Setup directories
        Path appDataDir = Paths.get(System.getProperty("user.home"), ".audiomanager");
        this.workspacesDir = appDataDir.resolve(WORKSPACES_DIR);
        this.invitesDir = appDataDir.resolve(INVITES_DIR);
        this.activityDir = appDataDir.resolve(ACTIVITY_DIR);

        try {
            Files.createDirectories(workspacesDir);
            Files.createDirectories(invitesDir);
            Files.createDirectories(activityDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create workspace directories", e);
        }

        this.auditLogger = new AuditLogger();

        // Setup cleanup scheduler
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Workspace-Cleanup");
            t.setDaemon(true);
            return t;
        });

        // Schedule periodic cleanup
        cleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredInvites, 1, 1, TimeUnit.HOURS);

        // Load existing workspaces and invites
        loadWorkspaces();
        // Invites load independently of workspaces; an invite whose workspace file is missing
        // still loads, and acceptInvite later returns false for it.
        loadInvites();

        LOGGER.info("TeamWorkspaceManager initialized with {} workspaces", workspaces.size());
    }

    // Workspace Management

    /**
     * Create new workspace
     */
    public synchronized TeamWorkspace createWorkspace(String name, String description, String ownerId, WorkspaceSettings settings) {
        // Validates input, checks the per-user limit, builds the workspace with the owner as its
        // only member, writes it to disk, and only then adds it to the caches, the audit log and
        // the listeners.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Workspace name cannot be null or empty");
        }

        if (ownerId == null || ownerId.isBlank()) {
            throw new IllegalArgumentException("Owner ID cannot be null or empty");
        }

        // Check user workspace limit
        Set<String> userWorkspaceIds = userWorkspaces.getOrDefault(ownerId, Collections.emptySet());
        // Example: a user who owns 10 workspaces and was added to 40 others has 50 ids here and is
        // refused a new one.
        if (userWorkspaceIds.size() >= MAX_WORKSPACES_PER_USER) {
            throw new IllegalStateException("User has reached maximum workspaces limit: " + MAX_WORKSPACES_PER_USER);
        }

        TeamWorkspace workspace = new TeamWorkspace();
        workspace.id = UUID.randomUUID().toString();
        workspace.name = name;
        // An empty string instead of null keeps the audit call below working, because Map.of
        // rejects null values.
        workspace.description = description != null ? description : "";
        workspace.ownerId = ownerId;
        workspace.createdAt = System.currentTimeMillis();
        workspace.updatedAt = workspace.createdAt;
        workspace.settings = settings != null ? settings : new WorkspaceSettings();
        workspace.status = WorkspaceStatus.ACTIVE;

        // Add owner as first member
        TeamMember owner = new TeamMember();
        owner.userId = ownerId;
        owner.role = Role.OWNER;
        owner.joinedAt = workspace.createdAt;
        owner.status = MemberStatus.ACTIVE;
        // The owner is also stored as an OWNER member, so member-based lookups such as isMember,
        // getUserRole and the userWorkspaces index see the owner like any other member.
        workspace.members.add(owner);

        // Save
        if (!saveWorkspace(workspace)) {
            // Saving before touching the caches means a failed write leaves the in-memory maps
            // unchanged.
            throw new IllegalStateException("Workspace could not be saved: " + name);
        }
        workspaces.put(workspace.id, workspace);
        // Registers the owner in the reverse index that the workspace limit check above reads.
        userWorkspaces.computeIfAbsent(ownerId, k -> new HashSet<>()).add(workspace.id);

        // Audit logging
        auditLogger.logWorkspace("CREATE", ownerId, workspace.id,
            Map.of("name", name, "description", workspace.description));

        LOGGER.info("✅ Workspace created: '{}' by {}", name, ownerId);

        // Notify listeners
        notifyEvent(WorkspaceEvent.CREATED, workspace, ownerId);

        return workspace;
    }

    /**
     * Get workspace by ID
     */
    public TeamWorkspace getWorkspace(String workspaceId) {
        // Returns the cached instance itself without locking; changes made directly to it reach
        // disk only when a later operation saves that workspace.
        return workspaces.get(workspaceId);
    }

    /**
     * Get user's workspaces
     */
    public synchronized List<TeamWorkspace> getUserWorkspaces(String userId) {
        // Ids whose workspace is no longer cached map to null and are dropped by the filter; the
        // result is a new list in the set's iteration order, which is unordered.
        Set<String> workspaceIds = userWorkspaces.getOrDefault(userId, Collections.emptySet());
        return workspaceIds.stream()
            .map(workspaces::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Update workspace
     */
    public synchronized boolean updateWorkspace(String workspaceId, WorkspaceUpdates updates, String userId) {
        // Returns false for an unknown workspace, for a caller lacking EDIT_WORKSPACE, or for a
        // failed save; in the last case the fields below have already been changed in memory.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return false;
        }

        // Check permissions
        if (!hasPermission(workspace, userId, Permission.EDIT_WORKSPACE)) {
            auditLogger.logSecurity("WORKSPACE_UPDATE_DENIED", userId, false,
                Map.of("workspaceId", workspaceId, "reason", "Insufficient permissions"));
            return false;
        }

        // Apply updates
        if (updates.name != null) {
            workspace.name = updates.name;
        }
        if (updates.description != null) {
            workspace.description = updates.description;
        }
        if (updates.settings != null) {
            workspace.settings = updates.settings;
        }
        if (updates.status != null) {
            workspace.status = updates.status;
        }

        workspace.updatedAt = System.currentTimeMillis();

        // Save
        if (!saveWorkspace(workspace)) {
            return false;
        }

        // Audit logging
        auditLogger.logWorkspace("UPDATE", userId, workspaceId, updates.toMap());

        LOGGER.info("Workspace updated: {}", workspace.name);

        // Notify listeners
        notifyEvent(WorkspaceEvent.UPDATED, workspace, userId);

        return true;
    }

    /**
     * Delete workspace
     */
    public synchronized boolean deleteWorkspace(String workspaceId, String userId) {
        // Deletion is tied to ownerId rather than to the DELETE_WORKSPACE permission, so ADMIN
        // members and everyone else are refused.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return false;
        }

        // Only owner can delete
        if (!workspace.ownerId.equals(userId)) {
            auditLogger.logSecurity("WORKSPACE_DELETE_DENIED", userId, false,
                Map.of("workspaceId", workspaceId, "reason", "Only owner can delete"));
            return false;
        }

        // Remove from user workspaces
        for (TeamMember member : workspace.members) {
            // Drops the id from every member's index set, the owner's included, since the owner is
            // also listed as a member.
            Set<String> userWorkspaceIds = userWorkspaces.get(member.userId);
            if (userWorkspaceIds != null) {
                userWorkspaceIds.remove(workspaceId);
            }
        }

        // Delete file
        try {
            Path workspaceFile = getWorkspaceFilePath(workspaceId);
            // A file that is already gone is not an error here, and an IOException is only logged;
            // the workspace still leaves the cache and the method returns true.
            Files.deleteIfExists(workspaceFile);
        } catch (IOException e) {
            LOGGER.warn("Failed to delete workspace file: {}", e.getMessage());
        }

        // Remove from cache
        workspaces.remove(workspaceId);

        // Audit logging
        auditLogger.logWorkspace("DELETE", userId, workspaceId,
            Map.of("name", workspace.name));

        LOGGER.info("Workspace deleted: {}", workspace.name);

        // Notify listeners
        notifyEvent(WorkspaceEvent.DELETED, workspace, userId);

        return true;
    }

    /**
     * Add member to workspace
     */
    public synchronized boolean addMember(String workspaceId, String userId, Role role, String addedBy) {
        // Checks run in this order: the workspace exists, the caller has MANAGE_MEMBERS, the
        // target is not already listed, the role is not OWNER, and the member cap is not reached;
        // each failure returns false before anything changes.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return false;
        }

        // Check permissions
        if (!hasPermission(workspace, addedBy, Permission.MANAGE_MEMBERS)) {
            auditLogger.logSecurity("MEMBER_ADD_DENIED", addedBy, false,
                Map.of("workspaceId", workspaceId, "targetUser", userId));
            return false;
        }

        // Check if already member
        if (workspace.members.stream().anyMatch(m -> m.userId.equals(userId))) {
            // A listed user counts as already a member whatever their status, inactive or
            // suspended included.
            LOGGER.warn("User {} is already a member of workspace {}", userId, workspaceId);
            return false;
        }

        // The owner role belongs to the workspace owner alone
        if (role == Role.OWNER) {
            LOGGER.warn("Cannot add {} as owner of workspace {}", userId, workspaceId);
            return false;
        }

        // Check max members
        if (workspace.members.size() >= MAX_MEMBERS_PER_WORKSPACE) {
            // Example: with the owner plus 999 others the size is 1000, and the add is refused.
            LOGGER.warn("Workspace has reached maximum members limit: {}", MAX_MEMBERS_PER_WORKSPACE);
            return false;
        }

        // Add member
        TeamMember member = new TeamMember();
        member.userId = userId;
        // A null role becomes MEMBER; OWNER was already rejected above.
        member.role = role != null ? role : Role.MEMBER;
        member.joinedAt = System.currentTimeMillis();
        member.status = MemberStatus.ACTIVE;

        workspace.members.add(member);
        workspace.updatedAt = System.currentTimeMillis();

        // Save
        saveWorkspace(workspace);

        // Track user workspaces
        userWorkspaces.computeIfAbsent(userId, k -> new HashSet<>()).add(workspaceId);

        // Audit logging
        auditLogger.logWorkspace("MEMBER_ADD", addedBy, workspaceId,
            Map.of("userId", userId, "role", member.role));

        LOGGER.info("User {} added to workspace {} as {}", userId, workspace.name, role);

        // Notify listeners
        notifyEvent(WorkspaceEvent.MEMBER_ADDED, workspace, userId);

        return true;
    }

    /**
     * Remove member from workspace
     */
    public synchronized boolean removeMember(String workspaceId, String userId, String removedBy) {
        // The owner check comes before the permission check, so the owner cannot be removed by
        // anyone, themselves included, and the result is false.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return false;
        }

        // Cannot remove owner
        if (workspace.ownerId.equals(userId)) {
            LOGGER.warn("Cannot remove workspace owner: {}", userId);
            return false;
        }

        // Check permissions
        if (!hasPermission(workspace, removedBy, Permission.MANAGE_MEMBERS)) {
            auditLogger.logSecurity("MEMBER_REMOVE_DENIED", removedBy, false,
                Map.of("workspaceId", workspaceId, "targetUser", userId));
            return false;
        }

        // Remove member
        boolean removed = workspace.members.removeIf(m -> m.userId.equals(userId));
        // removeIf drops every entry with this user id; when none matched, false is returned and
        // nothing is saved, audited or announced.
        if (removed) {
            workspace.updatedAt = System.currentTimeMillis();
            saveWorkspace(workspace);

            // Update user workspaces
            Set<String> userWorkspaceIds = userWorkspaces.get(userId);
            if (userWorkspaceIds != null) {
                userWorkspaceIds.remove(workspaceId);
            }

            // Audit logging
            auditLogger.logWorkspace("MEMBER_REMOVE", removedBy, workspaceId,
                Map.of("userId", userId));

            LOGGER.info("User {} removed from workspace {}", userId, workspace.name);

            // Notify listeners
            notifyEvent(WorkspaceEvent.MEMBER_REMOVED, workspace, userId);
        }

        return removed;
    }

    /**
     * Update member role
     */
    public synchronized boolean updateMemberRole(String workspaceId, String userId, Role newRole, String updatedBy) {
        // Valid target and role combinations are sorted out by the ownership test below before the
        // caller's MANAGE_MEMBERS permission is checked.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return false;
        }

        // Cannot change owner's role, nor give the owner role to anyone else
        if (workspace.ownerId.equals(userId) != (newRole == Role.OWNER)) {
            // Reached when exactly one of target-is-owner and newRole-is-OWNER holds. Owner to
            // ADMIN gives true != false and lands here, and a member to OWNER gives false != true
            // and lands here. A member to ADMIN (false != false) or the owner to OWNER (true !=
            // true) passes on.
            LOGGER.warn("Cannot change owner's role, nor give it to another member");
            return false;
        }

        // Check permissions
        if (!hasPermission(workspace, updatedBy, Permission.MANAGE_MEMBERS)) {
            auditLogger.logSecurity("MEMBER_ROLE_DENIED", updatedBy, false,
                Map.of("workspaceId", workspaceId, "targetUser", userId));
            return false;
        }

        // Update role
        for (TeamMember member : workspace.members) {
            // Only the first entry with this user id is changed; if no entry matches, the loop
            // ends and the method returns false after the permission check has passed.
            if (member.userId.equals(userId)) {
                member.role = newRole;
                workspace.updatedAt = System.currentTimeMillis();

                // Save
                saveWorkspace(workspace);

                // Audit logging
                auditLogger.logWorkspace("MEMBER_ROLE", updatedBy, workspaceId,
                    Map.of("userId", userId, "newRole", newRole));

                LOGGER.info("User {} role updated to {} in workspace {}",
                    userId, newRole, workspace.name);

                // Notify listeners
                notifyEvent(WorkspaceEvent.MEMBER_UPDATED, workspace, userId);

                return true;
            }
        }

        return false;
    }

    // Invitation Management

    /**
     * Create invitation
     */
    public synchronized TeamInvite createInvite(String workspaceId, String email, Role role, String invitedBy) {
        // Unlike the member methods, invite failures throw: IllegalArgumentException for an
        // unknown workspace or the OWNER role, and SecurityException when the caller lacks
        // INVITE_MEMBERS.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            throw new IllegalArgumentException("Workspace not found: " + workspaceId);
        }

        // Check permissions
        if (!hasPermission(workspace, invitedBy, Permission.INVITE_MEMBERS)) {
            auditLogger.logSecurity("INVITE_CREATE_DENIED", invitedBy, false,
                Map.of("workspaceId", workspaceId, "email", email));
            throw new SecurityException("Insufficient permissions to invite members");
        }

        // The owner role belongs to the workspace owner alone
        if (role == Role.OWNER) {
            throw new IllegalArgumentException("The owner role cannot be given by invitation");
        }

        // Check if invite already exists
        for (TeamInvite invite : invites.values()) {
            // A pending invite for the same workspace and email is returned as it is, so a repeat
            // call with a different role keeps the first invite's role and token.
            if (invite.workspaceId.equals(workspaceId) &&
                invite.email.equals(email) &&
                invite.status == InviteStatus.PENDING) {
                return invite; // Return existing invite
            }
        }

        // Create invite
        TeamInvite invite = new TeamInvite();
        invite.id = UUID.randomUUID().toString();
        invite.workspaceId = workspaceId;
        invite.email = email;
        invite.role = role != null ? role : Role.MEMBER;
        invite.invitedBy = invitedBy;
        invite.createdAt = System.currentTimeMillis();
        invite.expiresAt = System.currentTimeMillis() + (MAX_INVITE_TTL_DAYS * 24L * 60L * 60L * 1000L);
        invite.status = InviteStatus.PENDING;
        // The token is stored with the invite; acceptInvite itself looks invites up by id.
        invite.token = generateInviteToken();

        // The invite enters the map before the save, and a failed save is only logged inside
        // saveInvite, so the invite is usable in memory either way.
        invites.put(invite.id, invite);
        saveInvite(invite);

        // Audit logging
        auditLogger.logWorkspace("INVITE_CREATE", invitedBy, workspaceId,
            Map.of("email", email, "role", invite.role));

        LOGGER.info("Invitation created for {} to join workspace {}", email, workspace.name);

        // Notify listeners
        notifyEvent(WorkspaceEvent.INVITE_CREATED, workspace, email);

        return invite;
    }

    /**
     * Accept invitation
     */
    public synchronized boolean acceptInvite(String inviteId, String userId) {
        // Returns false for an unknown, non-pending, expired or orphaned invite, or when the user
        // is already listed; only the expired and already-listed cases change the invite's stored
        // status.
        TeamInvite invite = invites.get(inviteId);
        if (invite == null) {
            return false;
        }

        // Check status
        if (invite.status != InviteStatus.PENDING) {
            return false;
        }

        // Check expiration
        if (invite.expiresAt < System.currentTimeMillis()) {
            // Expiry is also applied here on demand, so an invite past its time is refused even if
            // the hourly cleanup has not marked it yet.
            invite.status = InviteStatus.EXPIRED;
            saveInvite(invite);
            return false;
        }

        // Check if already member
        TeamWorkspace workspace = workspaces.get(invite.workspaceId);
        // A pending invite whose workspace is no longer cached is left untouched, and the call
        // returns false.
        if (workspace == null) {
            return false;
        }

        if (workspace.members.stream().anyMatch(m -> m.userId.equals(userId))) {
            // An already-listed user uses up the invite as CANCELLED rather than getting a
            // duplicate member entry.
            invite.status = InviteStatus.CANCELLED;
            saveInvite(invite);
            return false;
        }

        // Add member
        TeamMember member = new TeamMember();
        member.userId = userId;
        // The role comes from the invite, which createInvite never sets to OWNER.
        member.role = invite.role;
        member.joinedAt = System.currentTimeMillis();
        member.status = MemberStatus.ACTIVE;

        workspace.members.add(member);
        workspace.updatedAt = System.currentTimeMillis();

        // Update invite
        invite.status = InviteStatus.ACCEPTED;

        // Save
        saveWorkspace(workspace);
        saveInvite(invite);

        // Track user workspaces
        userWorkspaces.computeIfAbsent(userId, k -> new HashSet<>()).add(workspace.id);

        // Audit logging
        auditLogger.logWorkspace("INVITE_ACCEPTED", userId, workspace.id,
            Map.of("email", invite.email));

        LOGGER.info("Invitation accepted by {} for workspace {}", userId, workspace.name);

        // Notify listeners
        notifyEvent(WorkspaceEvent.INVITE_ACCEPTED, workspace, userId);

        return true;
    }

    /**
     * Cancel invitation
     */
    public synchronized boolean cancelInvite(String inviteId, String cancelledBy) {
        // Only pending invites can be cancelled; a second call on the same invite returns false.
        TeamInvite invite = invites.get(inviteId);
        if (invite == null || invite.status != InviteStatus.PENDING) {
            return false;
        }

        invite.status = InviteStatus.CANCELLED;
        saveInvite(invite);

        // Audit logging
        auditLogger.logWorkspace("INVITE_CANCELLED", cancelledBy, invite.workspaceId,
            Map.of("email", invite.email));

        LOGGER.info("Invitation cancelled for {}", invite.email);

        return true;
    }

    /**
     * Get pending invites for user
     */
    public List<TeamInvite> getPendingInvites(String email) {
        // Filters on both status and expiry, so an invite past its time is hidden even while it
        // still reads PENDING before the cleanup marks it; the email must match exactly, case
        // included.
        return invites.values().stream()
            .filter(i -> i.email.equals(email) && i.status == InviteStatus.PENDING)
            .filter(i -> i.expiresAt > System.currentTimeMillis())
            .collect(Collectors.toList());
    }

    /**
     * Get pending invites of a workspace, oldest first
     */
    public List<TeamInvite> getWorkspaceInvites(String workspaceId) {
        // Same filtering as getPendingInvites but by workspace, then sorted by createdAt ascending
        // so the oldest invite comes first.
        return invites.values().stream()
            .filter(i -> i.workspaceId.equals(workspaceId) && i.status == InviteStatus.PENDING)
            .filter(i -> i.expiresAt > System.currentTimeMillis())
            .sorted((a, b) -> Long.compare(a.createdAt, b.createdAt))
            .collect(Collectors.toList());
    }

    // Activity Tracking

    /**
     * Add activity entry
     */
    public void addActivity(String workspaceId, ActivityType type, String userId, Map<String, Object> details) {
        // Not synchronized; the per-workspace CopyOnWriteArrayList lets adds and removes run
        // alongside readers, with each change copying the whole backing array.
        ActivityEntry entry = new ActivityEntry();
        entry.id = UUID.randomUUID().toString();
        entry.timestamp = System.currentTimeMillis();
        entry.type = type;
        entry.userId = userId;
        // A null details map becomes an empty HashMap; a non-null map is stored as passed.
        entry.details = details != null ? details : new HashMap<>();

        List<ActivityEntry> entries = activity.computeIfAbsent(workspaceId,
            k -> new CopyOnWriteArrayList<>());

        // Inserting at index 0 keeps the list newest first, which getActivityFeed and
        // getLastActivityTime rely on.
        entries.add(0, entry); // Add to beginning

        // Limit entries
        while (entries.size() > MAX_ACTIVITY_ENTRIES) {
            // Trims from the tail, the oldest end. Example: the 10,001st entry raises the size to
            // 10,001, and one removal brings it back to 10,000.
            entries.remove(entries.size() - 1);
        }

        // Notify listeners
        for (WorkspaceListener listener : listeners) {
            // Each activity listener runs in its own try, so one throwing listener does not stop
            // the others.
            try {
                listener.onActivity(workspaceId, entry);
            } catch (Exception e) {
                LOGGER.warn("Activity listener error", e);
            }
        }
    }

    /**
     * Get activity feed for workspace
     */
    public List<ActivityEntry> getActivityFeed(String workspaceId, int limit) {
        // Returns up to limit entries from the newest end as a new list, and an empty list for an
        // unknown workspace; a negative limit makes Stream.limit throw IllegalArgumentException.
        List<ActivityEntry> entries = activity.get(workspaceId);
        if (entries == null) {
            return new ArrayList<>();
        }

        return entries.stream()
            .limit(Math.min(limit, entries.size()))
            .collect(Collectors.toList());
    }

    /**
     * Get activity feed for user across all workspaces
     */
    public List<ActivityEntry> getUserActivityFeed(String userId, int limit) {
        // Gathers the user's entries from every workspace, sorts them newest first and keeps the
        // first limit. Example: entries at times 5 and 9 from one workspace and 7 from another
        // come back as 9, 7, 5.
        List<ActivityEntry> allEntries = new ArrayList<>();

        for (List<ActivityEntry> entries : activity.values()) {
            allEntries.addAll(entries.stream()
                .filter(e -> e.userId.equals(userId))
                .collect(Collectors.toList()));
        }

        // Sort by timestamp descending
        allEntries.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));

        return allEntries.stream()
            .limit(limit)
            .collect(Collectors.toList());
    }

    // Permission Checking

    /**
     * Check if user has permission
     */
    public boolean hasPermission(TeamWorkspace workspace, String userId, Permission permission) {
        // A null workspace or null user id gives false.
        if (workspace == null || userId == null) {
            return false;
        }

        // Owner has all permissions
        if (workspace.ownerId.equals(userId)) {
            // The owner passes every check through ownerId alone, whatever their member entry
            // says.
            return true;
        }

        // Check member role
        for (TeamMember member : workspace.members) {
            // The first active entry for the user decides; entries with any other status are
            // skipped, so a suspended member gets false.
            if (member.userId.equals(userId) && member.status == MemberStatus.ACTIVE) {
                return member.role.hasPermission(permission);
            }
        }

        return false;
    }

    /**
     * Check if user is member of workspace
     */
    public boolean isMember(String workspaceId, String userId) {
        // Only ACTIVE entries count; the owner counts through their member entry, not through
        // ownerId.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return false;
        }

        return workspace.members.stream()
            .anyMatch(m -> m.userId.equals(userId) && m.status == MemberStatus.ACTIVE);
    }

    /**
     * Get user's role in workspace
     */
    public Role getUserRole(String workspaceId, String userId) {
        // Returns null for an unknown workspace or for a user without an active entry.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return null;
        }

        for (TeamMember member : workspace.members) {
            if (member.userId.equals(userId) && member.status == MemberStatus.ACTIVE) {
                return member.role;
            }
        }

        return null;
    }

    // Statistics

    /**
     * Get workspace statistics
     */
    public WorkspaceStats getWorkspaceStats(String workspaceId) {
        // Builds a snapshot from the cached workspace and its activity list; without activity,
        // totalActivities and lastActivity stay 0 and activitiesByType stays empty.
        TeamWorkspace workspace = workspaces.get(workspaceId);
        if (workspace == null) {
            return null;
        }

        WorkspaceStats stats = new WorkspaceStats();
        stats.workspaceId = workspaceId;
        stats.workspaceName = workspace.name;
        stats.totalMembers = workspace.members.size();
        stats.activeMembers = (int) workspace.members.stream()
            .filter(m -> m.status == MemberStatus.ACTIVE)
            .count();
        stats.createdAt = workspace.createdAt;
        stats.lastActivity = getLastActivityTime(workspaceId);

        List<ActivityEntry> entries = activity.get(workspaceId);
        if (entries != null) {
            stats.totalActivities = entries.size();
            // Counts entries per type; for example, three FILE_ADDED entries and one SHARED entry
            // give {FILE_ADDED=3, SHARED=1}.
            stats.activitiesByType = entries.stream()
                .collect(Collectors.groupingBy(e -> e.type, Collectors.counting()));
        }

        return stats;
    }

    /**
     * Get team statistics
     */
    public TeamStats getTeamStats() {
        // totalMembers sums the member list sizes, so a user in two workspaces is counted twice.
        TeamStats stats = new TeamStats();
        stats.totalWorkspaces = workspaces.size();
        stats.totalMembers = workspaces.values().stream()
            .mapToInt(w -> w.members.size())
            .sum();
        stats.totalActivities = activity.values().stream()
            .mapToInt(List::size)
            .sum();
        stats.activeWorkspaces = (int) workspaces.values().stream()
            .filter(w -> w.status == WorkspaceStatus.ACTIVE)
            .count();

        // Top workspaces by activity
        stats.topWorkspaces = workspaces.keySet().stream()
            .map(this::getWorkspaceStats)
            .filter(Objects::nonNull)
            .sorted((a, b) -> Integer.compare(b.totalActivities, a.totalActivities))
            .limit(10)
            .collect(Collectors.toList());

        // topWorkspaces above holds at most ten stats sorted by totalActivities descending; an id
        // removed from the cache between the key scan and the lookup yields null and is filtered
        // out.
        return stats;
    }

    // Listeners & Observers

    public interface WorkspaceListener {
        /**
         * Called from the manager's synchronized methods after the change is saved and audited, so
         * it runs on the caller's thread while the manager lock is held.
         */
        void onWorkspaceEvent(WorkspaceEvent event, TeamWorkspace workspace, String userId);
        /**
         * Called from addActivity, which does not hold the manager lock.
         */
        void onActivity(String workspaceId, ActivityEntry entry);
    }

    /**
     * Null listeners are ignored; a listener added twice is notified twice.
     */
    public void addListener(WorkspaceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a single occurrence of the listener.
     */
    public void removeListener(WorkspaceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replaces any earlier callback; passing null turns it off, since notifyEvent checks for null.
     */
    public void setEventListener(Consumer<WorkspaceEvent> listener) {
        this.eventListener = listener;
    }

    // Private Helper Methods

    private synchronized boolean saveWorkspace(TeamWorkspace workspace) {
        // Writes the whole workspace as pretty JSON to its id-named file, replacing any earlier
        // content; returns false on IOException.
        try {
            Path file = getWorkspaceFilePath(workspace.id);
            String json = gson.toJson(workspace);
            Files.writeString(file, json, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save workspace: {}", workspace.name, e);
            return false;
        }
    }

    private synchronized void loadWorkspaces() {
        // Reads every .json file in the workspace directory; an unreadable or malformed file is
        // logged and skipped, and a failure to list the directory loads nothing.
        try (java.util.stream.Stream<Path> files = Files.list(workspacesDir)) {
            files
                .filter(p -> p.toString().endsWith(".json"))
                .forEach(p -> {
                    try {
                        String json = Files.readString(p, StandardCharsets.UTF_8);
                        // Gson builds the object through TeamWorkspace's no-argument constructor,
                        // so fields missing from the file keep the defaults declared in the class.
                        TeamWorkspace workspace = gson.fromJson(json, TeamWorkspace.class);
                        if (workspace != null) {
                            workspaces.put(workspace.id, workspace);

                            // Build user workspaces map
                            for (TeamMember member : workspace.members) {
                                // Every listed member, the owner included, gets this id in the
                                // reverse index, matching what createWorkspace, addMember and
                                // acceptInvite add at run time.
                                userWorkspaces.computeIfAbsent(member.userId, k -> new HashSet<>())
                                    .add(workspace.id);
                            }
                        }
                    } catch (IOException | com.google.gson.JsonParseException e) {
                        LOGGER.warn("Failed to load workspace: {}", p, e);
                    }
                });
        } catch (IOException e) {
            LOGGER.error("Failed to load workspaces", e);
        }
    }

    private Path getWorkspaceFilePath(String workspaceId) {
        // The file name is the workspace id plus .json, the same path that save, load and delete
        // use.
        return workspacesDir.resolve(workspaceId + ".json");
    }

    private synchronized void saveInvite(TeamInvite invite) {
        try {
            // Invites use the same scheme: one pretty JSON file per invite id, overwritten on each
            // status change.
            Path file = invitesDir.resolve(invite.id + ".json");
            String json = gson.toJson(invite);
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save invite", e);
        }
    }

    private synchronized void loadInvites() {
        try (java.util.stream.Stream<Path> files = Files.list(invitesDir)) {
            files.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                try {
                    TeamInvite invite = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), TeamInvite.class);
                    // Files without an id are skipped, since the id is the map key.
                    if (invite != null && invite.id != null) {
                        invites.put(invite.id, invite);
                    }
                } catch (IOException | com.google.gson.JsonParseException e) {
                    LOGGER.warn("Failed to load invite: {}", p, e);
                }
            });
        } catch (IOException e) {
            LOGGER.error("Failed to load invites", e);
        }
    }

    /**
     * Runs hourly on the cleanup thread; the method itself takes no lock, though each saveInvite
     * call does. It only changes PENDING invites past expiry to EXPIRED and rewrites their files,
     * leaving them in the map.
     */
    private void cleanupExpiredInvites() {
        long now = System.currentTimeMillis();
        for (TeamInvite invite : invites.values()) {
            if (invite.expiresAt < now && invite.status == InviteStatus.PENDING) {
                invite.status = InviteStatus.EXPIRED;
                saveInvite(invite);
            }
        }
    }

    private String generateInviteToken() {
        // Base64 of the 36-character UUID text gives 48 characters with no padding; removing every
        // non-alphanumeric character, such as + or /, leaves a token of at most 48 letters and
        // digits.
        return Base64.getEncoder().encodeToString(
            UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))
            .replaceAll("[^a-zA-Z0-9]", "");
    }

    private long getLastActivityTime(String workspaceId) {
        List<ActivityEntry> entries = activity.get(workspaceId);
        if (entries != null && !entries.isEmpty()) {
            // Index 0 holds the newest entry because addActivity inserts at the front; 0 is
            // returned when there is no activity.
            return entries.get(0).timestamp;
        }
        return 0;
    }

    private void notifyEvent(WorkspaceEvent event, TeamWorkspace workspace, String userId) {
        // Notify local listeners
        if (eventListener != null) {
            // The single Consumer hears the event first, then every WorkspaceListener. Each call
            // has its own try, so a throwing listener is logged and neither stops the rest nor
            // fails the operation, which has already been saved.
            try {
                eventListener.accept(event);
            } catch (Exception e) {
                LOGGER.warn("Event listener error", e);
            }
        }

        // Notify workspace listeners
        for (WorkspaceListener listener : listeners) {
            try {
                listener.onWorkspaceEvent(event, workspace, userId);
            } catch (Exception e) {
                LOGGER.warn("Workspace listener error", e);
            }
        }
    }

    // Data Classes

    public enum WorkspaceStatus {
        /**
         * getActiveWorkspaces and the team stats count only ACTIVE, and getArchivedWorkspaces only
         * ARCHIVED; updateWorkspace can set any value, DELETED included, without removing
         * anything.
         */
        ACTIVE, ARCHIVED, SUSPENDED, DELETED
    }

    public enum MemberStatus {
        /**
         * Only ACTIVE members pass hasPermission, isMember and getUserRole; every member this
         * class creates starts as ACTIVE.
         */
        ACTIVE, INACTIVE, SUSPENDED, PENDING
    }

    public enum InviteStatus {
        /**
         * PENDING is the only status from which an invite can be accepted or cancelled.
         */
        PENDING, ACCEPTED, EXPIRED, CANCELLED
    }

    public enum ActivityType {
        WORKSPACE_CREATED, WORKSPACE_UPDATED, MEMBER_ADDED, MEMBER_REMOVED,
        MEMBER_UPDATED, PROJECT_CREATED, PROJECT_UPDATED, PROJECT_COMPLETED,
        FILE_ADDED, FILE_PROCESSED, COMMENT_ADDED, APPROVAL_REQUESTED,
        APPROVAL_COMPLETED, SHARED, EXPORTED, SETTINGS_CHANGED
    }

    public enum WorkspaceEvent {
        CREATED, UPDATED, DELETED, MEMBER_ADDED, MEMBER_REMOVED, MEMBER_UPDATED,
        INVITE_CREATED, INVITE_ACCEPTED, INVITE_CANCELLED,
        PROJECT_CREATED, PROJECT_UPDATED, PROJECT_COMPLETED
    }

    public enum Permission {
        VIEW_WORKSPACE, EDIT_WORKSPACE, DELETE_WORKSPACE,
        VIEW_MEMBERS, MANAGE_MEMBERS, INVITE_MEMBERS,
        VIEW_RESOURCES, CREATE_RESOURCES, EDIT_RESOURCES, DELETE_RESOURCES,
        APPROVE_RESOURCES, MANAGE_SETTINGS, VIEW_ANALYTICS, EXPORT_DATA
    }

    public enum Role {
        /**
         * OWNER takes every Permission constant through values(), so it covers the whole enum.
         */
        OWNER(Permission.values()),
        /**
         * ADMIN holds 12 of the 14 permissions, lacking DELETE_WORKSPACE and APPROVE_RESOURCES.
         */
        ADMIN(
            Permission.VIEW_WORKSPACE, Permission.EDIT_WORKSPACE,
            Permission.VIEW_MEMBERS, Permission.MANAGE_MEMBERS, Permission.INVITE_MEMBERS,
            Permission.VIEW_RESOURCES, Permission.CREATE_RESOURCES, Permission.EDIT_RESOURCES,
            Permission.DELETE_RESOURCES, Permission.MANAGE_SETTINGS,
            Permission.VIEW_ANALYTICS, Permission.EXPORT_DATA
        ),
        /**
         * Within this class only EDIT_WORKSPACE, MANAGE_MEMBERS and INVITE_MEMBERS are checked, so
         * MANAGER and the roles below can change neither the workspace nor its members here.
         */
        MANAGER(
            Permission.VIEW_WORKSPACE,
            Permission.VIEW_MEMBERS,
            Permission.VIEW_RESOURCES, Permission.CREATE_RESOURCES, Permission.EDIT_RESOURCES,
            Permission.DELETE_RESOURCES, Permission.APPROVE_RESOURCES
        ),
        MEMBER(
            Permission.VIEW_WORKSPACE,
            Permission.VIEW_RESOURCES, Permission.CREATE_RESOURCES, Permission.EDIT_RESOURCES
        ),
        VIEWER(
            Permission.VIEW_WORKSPACE,
            Permission.VIEW_RESOURCES
        ),
        GUEST(
            Permission.VIEW_RESOURCES
        );

        private final Set<Permission> permissions;

        Role(Permission... permissions) {
            // Each role copies its varargs into its own HashSet once, when the enum is
            // initialised.
            this.permissions = new HashSet<>(Arrays.asList(permissions));
        }

        public boolean hasPermission(Permission permission) {
            return permissions.contains(permission);
        }

        /**
         * Returns the role's own set, not a copy, so callers must not change it; a change would
         * alter every check for that role.
         */
        public Set<Permission> getPermissions() {
            return permissions;
        }
    }

    public static class TeamWorkspace {
        public String id;
        public String name;
        public String description;
        public String ownerId;
        public long createdAt;
        public long updatedAt;
        /**
         * These initializers also serve as defaults when Gson loads a file that lacks the field.
         */
        public WorkspaceSettings settings = new WorkspaceSettings();
        public WorkspaceStatus status = WorkspaceStatus.ACTIVE;
        /**
         * Members are kept in insertion order, with the owner first for workspaces made by
         * createWorkspace.
         */
        public List<TeamMember> members = new ArrayList<>();
        public Map<String, Object> metadata = new HashMap<>();
        public List<String> tags = new ArrayList<>();
    }

    public static class TeamMember {
        public String userId;
        public Role role;
        public long joinedAt;
        public MemberStatus status = MemberStatus.ACTIVE;
        public Map<String, Object> metadata = new HashMap<>();
    }

    public static class WorkspaceSettings {
        public boolean allowPublicSharing = false;
        public boolean requireApproval = true;
        public boolean enableComments = true;
        public boolean enableAuditLogging = true;
        public boolean enableNotifications = true;
        public String defaultRole = "MEMBER";
        public int maxFileSizeMB = 1000;
        public int retentionDays = 365;
        public List<String> allowedDomains = new ArrayList<>();
        public Map<String, Object> customSettings = new HashMap<>();
    }

    public static class WorkspaceUpdates {
        public String name;
        public String description;
        public WorkspaceSettings settings;
        public WorkspaceStatus status;

        /**
         * Builds the audit detail map from non-null fields only; for example, updates with only a
         * name set give a map holding just the name key.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            if (name != null) map.put("name", name);
            if (description != null) map.put("description", description);
            if (settings != null) map.put("settings", settings);
            if (status != null) map.put("status", status);
            return map;
        }
    }

    public static class TeamInvite {
        public String id;
        public String workspaceId;
        public String email;
        public Role role;
        public String invitedBy;
        public long createdAt;
        /**
         * Milliseconds since the epoch; acceptInvite, both invite queries and the hourly cleanup
         * compare it against the current time.
         */
        public long expiresAt;
        public InviteStatus status = InviteStatus.PENDING;
        public String token;
        public Map<String, Object> metadata = new HashMap<>();
    }

    public static class ActivityEntry {
        public String id;
        public long timestamp;
        public ActivityType type;
        public String userId;
        public Map<String, Object> details = new HashMap<>();

        /**
         * Formats in the JVM's default time zone; for example, timestamp 0 gives 1970-01-01
         * 00:00:00 when that zone is UTC.
         */
        public String getFormattedTimestamp() {
            return LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp),
                ZoneId.systemDefault()
            ).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
    }

    public static class WorkspaceStats {
        public String workspaceId;
        public String workspaceName;
        public int totalMembers;
        public int activeMembers;
        public long createdAt;
        /**
         * Taken from the newest activity entry, or 0 when there is none.
         */
        public long lastActivity;
        public int totalActivities;
        public Map<ActivityType, Long> activitiesByType = new HashMap<>();
    }

    public static class TeamStats {
        public int totalWorkspaces;
        public int totalMembers;
        public int totalActivities;
        public int activeWorkspaces;
        public List<WorkspaceStats> topWorkspaces = new ArrayList<>();
    }

    /**
     * Get all workspaces
     */
    public List<TeamWorkspace> getAllWorkspaces() {
        // Returns a new list on each call, in no set order; the workspaces in it are the cached
        // instances.
        return new ArrayList<>(workspaces.values());
    }

    /**
     * Get active workspaces
     */
    public List<TeamWorkspace> getActiveWorkspaces() {
        return workspaces.values().stream()
            .filter(w -> w.status == WorkspaceStatus.ACTIVE)
            .collect(Collectors.toList());
    }

    /**
     * Get archived workspaces
     */
    public List<TeamWorkspace> getArchivedWorkspaces() {
        return workspaces.values().stream()
            .filter(w -> w.status == WorkspaceStatus.ARCHIVED)
            .collect(Collectors.toList());
    }

    /**
     * Search workspaces
     */
    public List<TeamWorkspace> searchWorkspaces(String query) {
        // A null or blank query returns every workspace.
        if (query == null || query.isBlank()) {
            return getAllWorkspaces();
        }

        // Matching is a case-insensitive substring test on name or description, lowered with the
        // default locale; for example, query mix matches a workspace named Final Mixdown.
        String lowerQuery = query.toLowerCase();
        return workspaces.values().stream()
            .filter(w -> w.name.toLowerCase().contains(lowerQuery) ||
                        (w.description != null && w.description.toLowerCase().contains(lowerQuery)))
            .collect(Collectors.toList());
    }

    /**
     * Shutdown
     */
    public void shutdown() {
        LOGGER.info("Shutting down TeamWorkspaceManager");
        // Stops new cleanup runs, waits up to five seconds for a running one, then forces it; an
        // interrupt during the wait restores the thread's interrupt flag before forcing.
        cleanupExecutor.shutdown();
        try {
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cleanupExecutor.shutdownNow();
        }
        // The audit logger is shut down after the cleanup thread has been stopped.
        auditLogger.shutdown();
        LOGGER.info("TeamWorkspaceManager shutdown complete");
    }
}
