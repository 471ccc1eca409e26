/*
 * Builds and drives a card of numbered onboarding steps with a progress bar, a tutorial link, and
 * header buttons that collapse the content or dismiss the card. The constructor fills the step
 * list, builds every node through buildUI, then either animates the card in or hides it, depending
 * on a dismissed flag read from PreferenceManager. currentStep is the shared state: nextStep,
 * goToStep and the row and action-button handlers change it, and updateSteps restyles every row
 * and the progress bar from it. isExpanded and isAnimating gate the content fade so that
 * overlapping toggles are ignored. The Builder can replace the default steps, which clears and
 * rebuilds the whole node tree.
 */
package audiomanager.ui;

import audiomanager.util.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QuickStartPanel - A collapsible quick start guide overlay that helps new users
 * understand the basic workflow of the application.
 *
 * <p>This panel provides:
 * <ul>
 *   <li>Collapsible panel with slide animation</li>
 *   <li>Step-by-step workflow guidance</li>
 *   <li>Keyboard shortcut hints</li>
 *   <li>Visual progress tracking</li>
 *   <li>Theme awareness (light/dark)</li>
 *   <li>Dismiss option with persistence</li>
 * </ul>
 *
 * @see ThemeManager for theme awareness
 */
public class QuickStartPanel extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuickStartPanel.class);
    private static final int DEFAULT_STEPS = 4;
    /**
     * Showing the panel slides and fades over 300 ms. Hiding the panel and fading the content out
     * on collapse both take 200 ms.
     */
    private static final Duration EXPAND_DURATION = Duration.millis(300);
    private static final Duration COLLAPSE_DURATION = Duration.millis(200);
    /**
     * dismiss and reset write both preference keys, and shouldShow reads both. The version key
     * holds currentVersion after a dismiss and 0 after a reset.
     */
    private static final String PREF_KEY = "quickstart_dismissed";
    private static final String PREF_VERSION_KEY = "quickstart_version";
    
    /**
     * Only shouldShow checks this for null. dismiss and reset call into it directly, so they need
     * a non-null manager.
     */
    private final PreferenceManager prefManager;
    /**
     * Final, so the Builder swaps its contents in place. A step's position here is its index
     * everywhere else: in currentStep, in the callbacks and in the child order of stepsContainer.
     */
    private final List<QuickStartStep> steps;
    private final Runnable onDismiss;
    /**
     * Receives the 0-based index of a clicked row or action button, or -1 from the tutorial button
     * when no tutorial callback is set.
     */
    private final Consumer<Integer> onStepClick;
    /**
     * Not final so it can be set after construction. The tutorial button reads it at click time,
     * so the order of setting it does not matter.
     */
    private Runnable onTutorialLaunch;
    
    /**
     * 0-based index of the active step. Rows below it are drawn as completed and rows above it as
     * pending.
     */
    private int currentStep = 0;
    private boolean isExpanded = true;
    /**
     * Held only in memory. The constructor leaves it false even when the stored flag hides the
     * panel, so a later showPanel call still shows the card.
     */
    private boolean isDismissed = false;
    /**
     * True from the start of an expand or collapse until its transition finishes. While it is
     * true, both methods return early.
     */
    private boolean isAnimating = false;
    /** Whether applyTheme gave the panel its dark colours; updateSteps picks title colours by it. */
    private boolean isDark = false;
    /**
     * Written under PREF_VERSION_KEY on dismiss and compared against the saved value in
     * shouldShow.
     */
    private final int currentVersion = 2;
    
    // UI Components
    private VBox contentContainer;
    private HBox headerBox;
    private Label titleLabel;
    private Button dismissButton;
    private Button collapseButton;
    /**
     * Holds only step rows, in step order, so child i belongs to step i. updateSteps depends on
     * that match.
     */
    private VBox stepsContainer;
    private ProgressBar progressBar;
    private Label progressLabel;
    private Label footerLabel;
    private Button launchTutorialButton;
    
    /**
     * Create a new QuickStartPanel with default settings.
     */
    public QuickStartPanel(PreferenceManager prefManager, Runnable onDismiss) {
        // With a null step-click callback, row clicks and action buttons only move the highlight.
        // The tutorial button does nothing until setOnTutorialLaunch supplies a callback.
        this(prefManager, onDismiss, null);
    }
    
    /**
     * Create a new QuickStartPanel with step click callback.
     */
    public QuickStartPanel(PreferenceManager prefManager, Runnable onDismiss, Consumer<Integer> onStepClick) {
        this.prefManager = prefManager;
        this.onDismiss = onDismiss;
        this.onStepClick = onStepClick;
        // Must exist before initializeSteps and buildUI run, because buildUI makes one row per
        // entry.
        this.steps = new ArrayList<>();
        
        // Steps are filled before the UI is built. showPanel or the hide branch then acts on the
        // finished node tree.
        initializeSteps();
        buildUI();
        
        // Check if should be hidden (dismissed)
        if (shouldShow()) {
            showPanel();
        } else {
            // Invisible and unmanaged, so the card takes no layout space. isDismissed is not set
            // here.
            setVisible(false);
            setManaged(false);
        }
        
        LOGGER.debug("QuickStartPanel initialized with {} steps", steps.size());
    }

    /**
     * Set a callback to launch the tutorial when "Take Full Tutorial" is clicked.
     *
     * @param callback the tutorial launch callback, or null to fall back to the step click callback with -1
     */
    public void setOnTutorialLaunch(Runnable callback) {
        this.onTutorialLaunch = callback;
    }

    /**
     * Show the panel with animation.
     */
    public void showPanel() {
        // A dismissed panel stays hidden until reset clears the in-memory flag.
        if (isDismissed) return;
        
        // The node must be visible and managed before the transitions start, or the animation
        // would play on a node that is not laid out.
        setVisible(true);
        setManaged(true);
        
        // Slides down from 50 px above its layout position to 0 while fading from transparent to
        // opaque. Both run in parallel over 300 ms.
        TranslateTransition slideDown = new TranslateTransition(EXPAND_DURATION, this);
        slideDown.setFromY(-50);
        slideDown.setToY(0);
        slideDown.setInterpolator(Interpolator.EASE_OUT);
        
        FadeTransition fadeIn = new FadeTransition(EXPAND_DURATION, this);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        
        ParallelTransition parallel = new ParallelTransition(slideDown, fadeIn);
        parallel.play();
        
        LOGGER.debug("QuickStartPanel shown");
    }
    
    /**
     * Hide the panel with animation.
     */
    public void hidePanel() {
        // Checks visibility rather than isDismissed, so a panel that is already hidden is left
        // untouched.
        if (!isVisible()) return;
        
        TranslateTransition slideUp = new TranslateTransition(COLLAPSE_DURATION, this);
        slideUp.setFromY(0);
        slideUp.setToY(-50);
        slideUp.setInterpolator(Interpolator.EASE_IN);
        
        FadeTransition fadeOut = new FadeTransition(COLLAPSE_DURATION, this);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        
        ParallelTransition parallel = new ParallelTransition(slideUp, fadeOut);
        // Visibility and management drop only when the 200 ms animation ends, so the card keeps
        // its layout space while it fades.
        parallel.setOnFinished(e -> {
            setVisible(false);
            setManaged(false);
        });
        parallel.play();
        
        LOGGER.debug("QuickStartPanel hidden");
    }
    
    /**
     * Dismiss the panel permanently.
     */
    public void dismiss() {
        // Repeated calls do nothing until reset clears the flag. The preference write and
        // onDismiss therefore run once per dismissal.
        if (isDismissed) return;
        
        isDismissed = true;
        // The flag and the current version are written and flushed before hiding starts. This
        // stores the choice independently of the animation.
        prefManager.putBoolean(PREF_KEY, true);
        prefManager.putInt(PREF_VERSION_KEY, currentVersion);
        prefManager.flush();
        
        hidePanel();
        
        if (onDismiss != null) {
            onDismiss.run();
        }
        
        LOGGER.info("QuickStartPanel dismissed permanently");
    }
    
    /**
     * Reset dismissal (show panel again).
     */
    public void reset() {
        // Must be cleared before showPanel, which returns early while isDismissed is set.
        isDismissed = false;
        prefManager.putBoolean(PREF_KEY, false);
        // The saved version goes back to 0, below currentVersion.
        prefManager.putInt(PREF_VERSION_KEY, 0);
        prefManager.flush();
        
        showPanel();
        
        LOGGER.debug("QuickStartPanel reset");
    }
    
    /**
     * Check if panel should be shown.
     */
    public boolean shouldShow() {
        // Without a preference manager the panel is always shown.
        if (prefManager == null) return true;
        if (prefManager.getBoolean(PREF_KEY, false)) return false;
        
        // Check version - show if new version
        int savedVersion = prefManager.getInt(PREF_VERSION_KEY, 0);
        if (savedVersion < currentVersion) return true;
        
        return true; // Shown whenever not dismissed
    }
    
    /**
     * Expand the panel content.
     */
    public void expand() {
        // Returns early when already expanded or while any transition is running.
        if (isExpanded || isAnimating) return;

        isAnimating = true;

        // Flips at once. collapse, by contrast, changes isExpanded only after its fade ends.
        isExpanded = true;
        contentContainer.setVisible(true);
        contentContainer.setManaged(true);
        // These start values match the transitions' from values, so the first frame does not flash
        // at full size and opacity before the animation begins.
        contentContainer.setOpacity(0);
        contentContainer.setScaleX(0.8);
        contentContainer.setScaleY(0.8);
        
        // Animate content fade-in
        FadeTransition fadeIn = new FadeTransition(Duration.millis(200), contentContainer);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), contentContainer);
        scaleIn.setFromX(0.8);
        scaleIn.setFromY(0.8);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        // isAnimating clears only when both 200 ms transitions finish. Until then, further expand
        // and collapse calls are ignored.
        ParallelTransition parallel = new ParallelTransition(fadeIn, scaleIn);
        parallel.setOnFinished(e -> isAnimating = false);
        parallel.play();

        // The button label and tooltip change immediately, not when the animation ends.
        collapseButton.setText("−");
        collapseButton.setTooltip(new Tooltip("Collapse Quick Start"));
    }
    
    /**
     * Collapse the panel content.
     */
    public void collapse() {
        if (!isExpanded || isAnimating) return;

        isAnimating = true;

        // Fade out content first
        FadeTransition fadeOut = new FadeTransition(COLLAPSE_DURATION, contentContainer);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        fadeOut.setOnFinished(e -> {
            // contentContainer is also unmanaged, so the panel shrinks to its header.
            contentContainer.setVisible(false);
            contentContainer.setManaged(false);
            isExpanded = false;
            isAnimating = false;
        });
        fadeOut.play();
        
        // The label switches to the expand symbol at once, before the fade has finished.
        collapseButton.setText("+");
        collapseButton.setTooltip(new Tooltip("Expand Quick Start"));
    }
    
    /**
     * Toggle expand/collapse state.
     */
    public void toggleExpand() {
        // Chooses the branch from isExpanded, which lags behind during a collapse fade.
        if (isExpanded) {
            collapse();
        } else {
            expand();
        }
    }
    
    /**
     * Move to next step.
     */
    public void nextStep() {
        // Stops at the last index. With five steps, a currentStep of 4 stays 4 and nothing is
        // redrawn. The log shows 1-based numbers.
        if (currentStep < steps.size() - 1) {
            currentStep++;
            updateSteps();
            LOGGER.debug("Advanced to step {}", currentStep + 1);
        }
    }
    
    /**
     * Go to specific step.
     */
    public void goToStep(int index) {
        // Out-of-range indexes, including the -1 used by the tutorial fallback, are ignored with
        // no redraw.
        if (index >= 0 && index < steps.size()) {
            currentStep = index;
            updateSteps();
            LOGGER.debug("Went to step {}", index + 1);
        }
    }
    
    /**
     * Get current step index.
     */
    public int getCurrentStep() {
        return currentStep;
    }
    
    /**
     * Get total number of steps.
     */
    public int getTotalSteps() {
        return steps.size();
    }
    
    /**
     * Check if panel is dismissed.
     */
    public boolean isDismissed() {
        return isDismissed;
    }
    
    /**
     * Check if panel is expanded.
     */
    public boolean isExpanded() {
        return isExpanded;
    }
    
    /**
     * Initialize default steps for the quick start guide.
     */
    private void initializeSteps() {
        // Clearing first lets this set replace any existing entries. Every default step carries an
        // action label, so every default row gets an action button.
        steps.clear();
        
        // Step 1: Add Audio Files
        steps.add(new QuickStartStep(
            "🎵 Add Audio Files",
            "Click 'Browse' to select audio files for transcription.\n" +
            "You can select multiple files at once.",
            "Browse",
            "browseButton"
        ));
        
        // Step 2: Configure Settings
        steps.add(new QuickStartStep(
            "\u2699\ufe0f Configure Settings",
            "Choose a model, language, and output options.\n" +
            "Larger models are more accurate but slower.",
            "Settings",
            "configurationPanel"
        ));
        
        // Step 3: Start Processing
        steps.add(new QuickStartStep(
            "🚀 Start Processing",
            "Click 'Start Processing' to begin transcription.\n" +
            "Watch real-time progress for each file.",
            "Start",
            "processButton"
        ));
        
        // Step 4: Review Results
        steps.add(new QuickStartStep(
            "📊 Review Results",
            "Transcripts are saved in your output directory.\n" +
            "Check the terminal for detailed logs.",
            "📂 Open Output",
            "outputDirectoryButton"
        ));
        
        // Step 5: AI Editing
        steps.add(new QuickStartStep(
            "🤖 AI Editing",
            "Use AI to correct, summarize, and enhance transcripts.\n" +
            "Requires Ollama - see the Setup Wizard for details.",
            "AI Edit",
            "aiEditMenuItem"
        ));
    }
    
    /**
     * Build the main UI structure.
     */
    private void buildUI() {
        // Inline light styling. applyTheme, called at the end of buildUI, replaces it when dark
        // mode is active.
        setPadding(new Insets(12));
        setSpacing(8);
        setMaxWidth(420);
        setMinWidth(300);
        setStyle(
            "-fx-background-color: white;" +
            "-fx-background-radius: 12;" +
            "-fx-border-color: #e0e0e0;" +
            "-fx-border-radius: 12;" +
            "-fx-border-width: 1;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 15, 0, 0, 4);"
        );
        getStyleClass().add("theme-fix-surface");
        
        // Header with icon, title, collapse and dismiss buttons
        headerBox = createHeader();
        getChildren().add(headerBox);
        
        // Content container (collapsible)
        contentContainer = new VBox(8);
        contentContainer.setPadding(new Insets(4, 0, 0, 0));
        
        // Steps list
        stepsContainer = new VBox(8);
        stepsContainer.setPadding(new Insets(8, 4, 8, 4));
        
        // Rows are added in list order, which gives each row's position in stepsContainer the same
        // index as its step.
        for (int i = 0; i < steps.size(); i++) {
            HBox stepRow = createStepRow(i);
            stepsContainer.getChildren().add(stepRow);
        }
        contentContainer.getChildren().add(stepsContainer);
        
        // Progress bar
        HBox progressBox = createProgressBar();
        contentContainer.getChildren().add(progressBox);
        
        // Footer with tips and shortcuts
        VBox footer = createFooter();
        contentContainer.getChildren().add(footer);
        
        // Content follows the header as the panel's second child. Collapsing hides only this part,
        // so the header stays on screen.
        getChildren().add(contentContainer);
        
        // Initial update
        updateSteps();
        
        // Apply theme
        applyTheme();
    }
    
    /**
     * Create the header row.
     */
    private HBox createHeader() {
        // Assigns titleLabel, collapseButton and dismissButton, so a rebuild through buildUI
        // replaces them with new nodes.
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 4, 0));
        
        // Rocket icon
        Label iconLabel = new Label("🚀");
        iconLabel.setFont(Font.font("System", 18));
        
        // Title
        titleLabel = new Label("Quick Start Guide");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 14));
        titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        titleLabel.getStyleClass().add("panel-heading");
        
        // Spacer
        Region spacer = new Region();
        // The growing spacer pushes the collapse and dismiss buttons to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Collapse button
        collapseButton = new Button("−");
        collapseButton.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-text-fill: #999;" +
            "-fx-font-weight: bold;" +
            "-fx-font-size: 16px;" +
            "-fx-padding: 0 4 0 4;" +
            "-fx-cursor: hand;"
        );
        collapseButton.setOnAction(e -> toggleExpand());
        collapseButton.setTooltip(new Tooltip("Collapse Quick Start"));
        
        // Dismiss button
        dismissButton = new Button("✕");
        dismissButton.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-text-fill: #999;" +
            "-fx-font-size: 14px;" +
            "-fx-padding: 0 4 0 4;" +
            "-fx-cursor: hand;"
        );
        dismissButton.setOnAction(e -> dismiss());
        dismissButton.setTooltip(new Tooltip("Dismiss Quick Start Guide"));
        
        header.getChildren().addAll(iconLabel, titleLabel, spacer, collapseButton, dismissButton);
        return header;
    }
    
    /**
     * Create a step row.
     */
    private HBox createStepRow(int index) {
        // index is captured by the handlers below, so every handler of a row always refers to the
        // same step.
        QuickStartStep step = steps.get(index);
        
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 10, 6, 10));
        row.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-border-radius: 6;" +
            "-fx-background-radius: 6;" +
            "-fx-cursor: hand;"
        );
        
        // Step number
        Label numberLabel = new Label(String.valueOf(index + 1));
        numberLabel.setMinWidth(24);
        numberLabel.setAlignment(Pos.CENTER);
        // This starting inline style is replaced by the state-based number style as soon as
        // buildUI calls updateSteps. The style class added next stays.
        numberLabel.setStyle(
            "-fx-background-color: #e8f5e9;" +
            "-fx-text-fill: #2e7d32;" +
            "-fx-font-weight: bold;" +
            "-fx-font-size: 12px;" +
            "-fx-padding: 2 6 2 6;" +
            "-fx-background-radius: 12;"
        );
        numberLabel.getStyleClass().add("status-completed");
        
        // Step content
        VBox stepContent = new VBox(2);
        
        Label stepTitle = new Label(step.title);
        stepTitle.setFont(Font.font("System", FontWeight.BOLD, 13));
        stepTitle.setStyle("-fx-text-fill: #2c3e50;");
        
        Label stepDesc = new Label(step.description);
        stepDesc.setFont(Font.font("System", 11));
        stepDesc.setStyle("-fx-text-fill: #666;");
        stepDesc.setWrapText(true);
        // Caps the description at 300 px so long text wraps instead of widening the card past its
        // 420 px maximum.
        stepDesc.setMaxWidth(300);
        
        // Action button (if available)
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        Button actionButton = null;
        // Only steps with an action label get a button. For example, Builder.step(title,
        // description) produces a row without one.
        if (step.actionLabel != null) {
            actionButton = new Button(step.actionLabel);
            actionButton.setStyle(
                "-fx-background-color: #4CAF50;" +
                "-fx-text-fill: white;" +
                "-fx-font-weight: bold;" +
                "-fx-font-size: 11px;" +
                "-fx-padding: 4 12;" +
                "-fx-background-radius: 4;" +
                "-fx-cursor: hand;"
            );
            // Reports the click first, then advances only when this row is active and is not the
            // last one. For example, with five steps, clicking on the active third step moves
            // currentStep from 2 to 3. On the fifth step the click is only reported.
            actionButton.setOnAction(e -> {
                if (onStepClick != null) {
                    onStepClick.accept(index);
                }
                // Auto-advance if this is the current step
                if (currentStep == index && index < steps.size() - 1) {
                    nextStep();
                }
            });
            // The click is consumed here so that it does not also reach the row's handler, which
            // would run the step again and move the highlight back.
            actionButton.setOnMouseClicked(e -> e.consume());
        }
        
        // Click handler for entire row
        row.setOnMouseClicked(e -> {
            // Reports the index, then moves the highlight to this row. Rows can therefore move the
            // step backward as well as forward.
            if (onStepClick != null) {
                onStepClick.accept(index);
            }
            goToStep(index);
        });
        
        // Hover effect
        row.setOnMouseEntered(e -> {
            // Hover styling is skipped when collapsed and on the current row, which keeps its
            // highlight. During a collapse fade isExpanded is still true.
            if (!isExpanded || currentStep == index) return;
            row.setStyle(
                "-fx-background-color: #f5f5f5;" +
                "-fx-border-radius: 6;" +
                "-fx-background-radius: 6;" +
                "-fx-cursor: hand;"
            );
        });
        
        row.setOnMouseExited(e -> {
            // Rows other than the active one return to the same transparent style that updateSteps
            // gives inactive rows. Nothing changes while the content is collapsed.
            if (!isExpanded) return;
            if (currentStep != index) {
                row.setStyle(
                    "-fx-background-color: transparent;" +
                    "-fx-border-radius: 6;" +
                    "-fx-background-radius: 6;" +
                    "-fx-cursor: hand;"
                );
            }
        });
        
        // Build layout
        if (actionButton != null) {
            // Both branches fill the content column the same way. Only the button version adds the
            // spacer, which pushes the button to the right edge.
            stepContent.getChildren().addAll(stepTitle, stepDesc);
            row.getChildren().addAll(numberLabel, stepContent, spacer, actionButton);
        } else {
            stepContent.getChildren().addAll(stepTitle, stepDesc);
            row.getChildren().addAll(numberLabel, stepContent);
        }
        
        // Store references
        row.setUserData(new StepRowData(index, numberLabel, row, stepTitle, stepDesc, actionButton));
        
        // The StepRowData set as user data just above is how updateSteps and applyTheme later
        // reach this row's labels and button.
        return row;
    }
    
    /**
     * Update step display based on current step.
     */
    private void updateSteps() {
        // Walks the children by position, so each row's state comes from its index in
        // stepsContainer rather than from the index stored in its StepRowData.
        for (int i = 0; i < stepsContainer.getChildren().size(); i++) {
            Node node = stepsContainer.getChildren().get(i);
            if (node instanceof HBox row) {
                StepRowData data = (StepRowData) row.getUserData();
                
                if (data != null) {
                    // For example, with currentStep 2, rows 0 and 1 get green completed numbers,
                    // row 2 gets the blue active number, and rows 3 and 4 get grey pending
                    // numbers.
                    boolean isActive = (i == currentStep);
                    boolean isCompleted = (i < currentStep);
                    
                    // Update number label
                    data.numberLabel.setStyle(isCompleted 
                        ? "-fx-background-color: #4CAF50;-fx-text-fill: white;-fx-font-weight: bold;-fx-font-size: 12px;-fx-padding: 2 6 2 6;-fx-background-radius: 12;"
                        : isActive 
                        ? "-fx-background-color: #2196F3;-fx-text-fill: white;-fx-font-weight: bold;-fx-font-size: 12px;-fx-padding: 2 6 2 6;-fx-background-radius: 12;"
                        : "-fx-background-color: #e0e0e0;-fx-text-fill: #666;-fx-font-weight: bold;-fx-font-size: 12px;-fx-padding: 2 6 2 6;-fx-background-radius: 12;");
                    
                    // Update row styling
                    if (isActive) {
                        // The active row gets a light blue fill and border, which the hover
                        // handlers leave alone because they skip the current row.
                        row.setStyle(
                            "-fx-background-color: #e3f2fd;" +
                            "-fx-border-color: #90caf9;" +
                            "-fx-border-width: 1;" +
                            "-fx-border-radius: 6;" +
                            "-fx-background-radius: 6;" +
                            "-fx-cursor: hand;"
                        );
                        data.stepTitle.setStyle("-fx-text-fill: #0d47a1; -fx-font-weight: bold; -fx-font-size: 13px;");
                    } else {
                        row.setStyle(
                            "-fx-background-color: transparent;" +
                            "-fx-border-radius: 6;" +
                            "-fx-background-radius: 6;" +
                            "-fx-cursor: hand;"
                        );
                        if (isCompleted) {
                            data.stepTitle.setStyle("-fx-text-fill: #4CAF50; -fx-font-size: 13px;");
                        } else {
                            // Pending titles take their colour from isDark. These styles replace
                            // the title styles applyTheme set; descriptions are not touched here,
                            // so their dark colours stay.
                            data.stepTitle.setStyle("-fx-text-fill: " + (isDark ? "#e0e0e0" : "#2c3e50") + "; -fx-font-size: 13px;");
                        }
                    }
                    
                    // Show/hide action button
                    if (data.actionButton != null) {
                        // Only the active row shows its action button. Hidden buttons are also
                        // unmanaged so they leave no gap.
                        data.actionButton.setVisible(isActive);
                        data.actionButton.setManaged(isActive);
                    }
                }
            }
        }
        
        // Update progress bar
        double progress = (double)(currentStep + 1) / steps.size();
        // Counts the active step as reached. For example, currentStep 1 of 5 gives 2 / 5 = 0.4 and
        // the label 2/5.
        progressBar.setProgress(progress);
        progressLabel.setText(String.format("%d/%d", currentStep + 1, steps.size()));
    }
    
    /**
     * Create progress bar section.
     */
    private HBox createProgressBar() {
        HBox progressBox = new HBox(10);
        progressBox.setAlignment(Pos.CENTER_LEFT);
        progressBox.setPadding(new Insets(4, 0, 0, 0));
        
        // Starts at 0 and 0/0, and updateSteps sets both before the panel is first shown.
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(200);
        progressBar.setStyle("-fx-accent: #4CAF50;");
        
        progressLabel = new Label("0/0");
        progressLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 11px;");
        
        progressBox.getChildren().addAll(progressBar, progressLabel);
        return progressBox;
    }
    
    /**
     * Create footer with tips.
     */
    private VBox createFooter() {
        VBox footer = new VBox(8);
        footer.setPadding(new Insets(4, 0, 0, 0));
        
        // Tip label
        footerLabel = new Label("💡 Tip: Press F1 for the Troubleshooting Guide");
        footerLabel.setStyle("-fx-text-fill: #999; -fx-font-size: 10px;");
        
        // Full Tutorial link button
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        launchTutorialButton = new Button("📖 Take Full Tutorial");
        launchTutorialButton.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-text-fill: #2196F3;" +
            "-fx-font-weight: bold;" +
            "-fx-font-size: 11px;" +
            "-fx-underline: true;" +
            "-fx-cursor: hand;"
        );
        // Prefers the tutorial callback. Without one, it reports -1 through the step callback,
        // which lies outside any valid step index. With neither callback, nothing happens.
        launchTutorialButton.setOnAction(e -> {
            if (onTutorialLaunch != null) {
                onTutorialLaunch.run();
            } else if (onStepClick != null) {
                onStepClick.accept(-1);
            }
        });
        launchTutorialButton.setTooltip(new Tooltip("Launch the interactive step-by-step tutorial"));
        
        buttonBox.getChildren().add(launchTutorialButton);
        
        footer.getChildren().addAll(footerLabel, buttonBox);
        return footer;
    }
    
    /**
     * Apply theme styling.
     */
    private void applyTheme() {
        // applyTheme runs only from buildUI, so the colours follow whichever theme is active when
        // the nodes are built.
        isDark = ThemeManager.isDarkModeActive();
        
        if (isDark) {
            setStyle(
                "-fx-background-color: #1a1a2e;" +
                "-fx-background-radius: 12;" +
                "-fx-border-color: #2a3a6a;" +
                "-fx-border-radius: 12;" +
                "-fx-border-width: 1;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.4), 15, 0, 0, 4);"
            );
            // The dark branch overwrites the title and step label styles, except the active step's
            // title, which keeps its dark text on the row's light highlight. A later updateSteps
            // call replaces the step title styles with its own colours.
            titleLabel.setStyle("-fx-text-fill: #e0e0e0;");
            
            // Update step rows
            for (Node node : stepsContainer.getChildren()) {
                if (node instanceof HBox row) {
                    StepRowData data = (StepRowData) row.getUserData();
                    if (data != null) {
                        if (data.index != currentStep) {
                            data.stepTitle.setStyle("-fx-text-fill: #e0e0e0;");
                        }
                        data.stepDesc.setStyle("-fx-text-fill: #aaa;");
                    }
                }
            }
            
            footerLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 10px;");
            launchTutorialButton.setStyle(
                "-fx-background-color: transparent;" +
                "-fx-text-fill: #64B5F6;" +
                "-fx-font-weight: bold;" +
                "-fx-font-size: 11px;" +
                "-fx-underline: true;" +
                "-fx-cursor: hand;"
            );
        } else {
            // The light branch resets only the card and the header title. Rows, footer and
            // tutorial button keep the light styles they were given when created.
            setStyle(
                "-fx-background-color: white;" +
                "-fx-background-radius: 12;" +
                "-fx-border-color: #e0e0e0;" +
                "-fx-border-radius: 12;" +
                "-fx-border-width: 1;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 15, 0, 0, 4);"
            );
            titleLabel.setStyle("-fx-text-fill: #2c3e50;");
        }
    }
    
    /**
     * Create a builder for advanced QuickStartPanel creation.
     */
    public static Builder builder(PreferenceManager prefManager) {
        // Convenience entry point that returns a Builder bound to the given preference manager.
        return new Builder(prefManager);
    }
    
    // ==================== Inner Classes ====================
    
    /**
     * Represents a single step in the quick start guide.
     */
    public static class QuickStartStep {
        /**
         * Public mutable fields. createStepRow reads title, description and actionLabel once, so
         * later changes do not reach rows that already exist.
         */
        public String title;
        public String description;
        public String actionLabel;
        public String targetNodeId;  // Optional: ID of node to highlight
        
        /**
         * Leaves the action label null, so this step's row gets no action button.
         */
        public QuickStartStep(String title, String description) {
            this(title, description, null, null);
        }
        
        public QuickStartStep(String title, String description, String actionLabel, String targetNodeId) {
            this.title = title;
            this.description = description;
            this.actionLabel = actionLabel;
            this.targetNodeId = targetNodeId;
        }
        
        /**
         * Mutates this instance and returns it, so calls can be chained on one step.
         */
        public QuickStartStep withAction(String actionLabel) {
            this.actionLabel = actionLabel;
            return this;
        }
        
        public QuickStartStep withTarget(String targetNodeId) {
            this.targetNodeId = targetNodeId;
            return this;
        }
    }
    
    /**
     * Internal data class for step row references.
     */
    private static class StepRowData {
        /**
         * applyTheme compares this stored index with currentStep to leave the active title's style
         * unchanged.
         */
        final int index;
        final Label numberLabel;
        final HBox row;
        final Label stepTitle;
        final Label stepDesc;
        final Button actionButton;
        
        StepRowData(int index, Label numberLabel, HBox row, 
                    Label stepTitle, Label stepDesc, Button actionButton) {
            this.index = index;
            this.numberLabel = numberLabel;
            this.row = row;
            this.stepTitle = stepTitle;
            this.stepDesc = stepDesc;
            this.actionButton = actionButton;
        }
    }
    
    /**
     * Builder for advanced QuickStartPanel configuration.
     */
    public static class Builder {
        private final PreferenceManager prefManager;
        private Runnable onDismiss;
        private Consumer<Integer> onStepClick;
        private Runnable onTutorialLaunch;
        /**
         * Custom steps, collected in call order. When left empty, build keeps the panel's default
         * five.
         */
        private final List<QuickStartStep> steps;
        
        public Builder(PreferenceManager prefManager) {
            this.prefManager = prefManager;
            this.steps = new ArrayList<>();
        }
        
        public Builder onDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }
        
        public Builder onStepClick(Consumer<Integer> onStepClick) {
            this.onStepClick = onStepClick;
            return this;
        }

        public Builder onTutorialLaunch(Runnable onTutorialLaunch) {
            this.onTutorialLaunch = onTutorialLaunch;
            return this;
        }
        
        /**
         * Each overload appends one step. Only the overloads with an action label give the row a
         * button.
         */
        public Builder step(String title, String description) {
            steps.add(new QuickStartStep(title, description));
            return this;
        }
        
        public Builder step(String title, String description, String actionLabel) {
            steps.add(new QuickStartStep(title, description, actionLabel, null));
            return this;
        }
        
        public Builder step(String title, String description, String actionLabel, String targetNodeId) {
            steps.add(new QuickStartStep(title, description, actionLabel, targetNodeId));
            return this;
        }
        
        public QuickStartPanel build() {
            // Construction already builds the default UI, reads the preferences and may start the
            // show animation before any custom steps are applied.
            QuickStartPanel panel = new QuickStartPanel(prefManager, onDismiss, onStepClick);
            if (onTutorialLaunch != null) {
                // Setting the callback after construction still works, because the tutorial button
                // reads the field when clicked.
                panel.setOnTutorialLaunch(onTutorialLaunch);
            }
            
            // With no custom steps, the panel keeps its defaults and is returned as built.
            if (!steps.isEmpty()) {
                // The list is final, so its contents are replaced in place.
                panel.steps.clear();
                panel.steps.addAll(steps);
                // Remove the default UI before rebuilding with the custom steps
                panel.getChildren().clear();
                // Recreates every node and reassigns the UI fields. The panel's own visibility,
                // currentStep and isExpanded are left as the constructor set them.
                panel.buildUI();
                // Runs after buildUI's own applyTheme, so the step titles end up with the colours
                // chosen by updateSteps.
                panel.updateSteps();
            }
            
            return panel;
        }
    }
    
    // ==================== Public API ====================
    
    /**
     * Verify all callbacks are wired up.
     *
     * @return Map with callback name as key and whether it's wired as value
     */
    public Map<String, Boolean> verifyWiring() {
        // LinkedHashMap keeps insertion order, so the summary always lists onDismiss, onStepClick,
        // onTutorialLaunch and prefManager in that sequence.
        Map<String, Boolean> status = new LinkedHashMap<>();
        status.put("onDismiss", onDismiss != null);
        status.put("onStepClick", onStepClick != null);
        status.put("onTutorialLaunch", onTutorialLaunch != null);
        status.put("prefManager", prefManager != null);
        return status;
    }
    
    /**
     * Get a summary of all wiring status.
     */
    public String getWiringSummary() {
        // Each entry becomes one indented line. For example, a missing dismiss callback gives "
        // onDismiss: ❌ NOT WIRED".
        Map<String, Boolean> status = verifyWiring();
        StringBuilder sb = new StringBuilder("QuickStartPanel Wiring:\n");
        for (Map.Entry<String, Boolean> entry : status.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(": ")
              .append(entry.getValue() ? "✅ WIRED" : "❌ NOT WIRED")
              .append("\n");
        }
        return sb.toString();
    }
}
