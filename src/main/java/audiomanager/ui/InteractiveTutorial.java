/*
 * Lays a dimmed overlay over the scene root and walks the user through an ordered list of steps.
 * Each step shows a title and text in a card and can frame a node, found by id, with a green
 * rectangle and an arrow. Steps are added first through addStep, addStepWithAction or the builder,
 * and then start() fades the overlay in and calls showStep(0). The Back and Next buttons move the
 * shared currentStepIndex through showStep, which refreshes the card, spotlight, arrow and pulse
 * and then fires the step-change callback. Moving past the last step, or skipping, goes through
 * stop(), which fades the overlay out, hides it and runs the completion callback.
 */
package audiomanager.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interactive tutorial with an overlay, tooltips, and step-by-step guidance.
 * Provides guided onboarding for new users.
 */
public class InteractiveTutorial {

    private static final Logger LOGGER = LoggerFactory.getLogger(InteractiveTutorial.class);

    // Animation settings
    private static final Duration ANIMATION_DURATION = Duration.millis(400);
    private static final Duration TOOLTIP_DELAY = Duration.millis(300);
    private static final double SPOTLIGHT_RADIUS = 40;

    // Configuration
    private static final int MAX_STEPS = 20;

    // State
    private final Stage stage;
    /**
     * Kept for its width and height properties, whose listeners re-place the spotlight while the
     * tutorial is active.
     */
    private final Scene applicationScene;
    /**
     * Captured once at construction: the overlay is added to this node, and every target id is
     * looked up beneath it.
     */
    private final Node rootNode;
    /**
     * Display order is insertion order, and addStep caps the list at MAX_STEPS.
     */
    private final List<TutorialStep> steps;
    /**
     * Zero-based; start() resets it to 0 and the card shows it plus one.
     */
    private int currentStepIndex = 0;
    /**
     * Guards start, stop, skip, goToStep and the resize listeners, so that each acts only in the
     * right phase.
     */
    private boolean isActive = false;
    private boolean isPaused = false;

    // Callbacks
    private Runnable onCompleteCallback;
    /**
     * Receives the zero-based index of the step just shown.
     */
    private Consumer<Integer> onStepChangeCallback;

    // UI Components
    private StackPane overlay;
    private Rectangle spotlight;
    private VBox tooltipBox;
    private Label stepTitle;
    private Text stepDescription;
    private Button nextButton;
    private Button backButton;
    private Button skipButton;
    private ProgressBar progressBar;
    private Label stepCounter;
    private Label arrowIndicator;

    // Animations
    private Timeline pulseAnimation;
    private Timeline tooltipAnimation;
    /**
     * Held in a field so that start() can cancel a fade-out still running from an earlier stop().
     */
    private FadeTransition fadeOut;

    /**
     * Tutorial step definition.
     */
    public static class TutorialStep {
        public String title;
        public String description;
        /**
         * A plain id without the leading '#', because findNode adds the selector prefix itself.
         */
        public String targetNodeId;  // null for center/none
        public Runnable requiredAction;  // Optional action to advance
        public boolean requiresAction = false;
        public boolean isOptional = false;

        public TutorialStep(String title, String description, String targetNodeId) {
            this.title = title;
            this.description = description;
            this.targetNodeId = targetNodeId;
        }

        public TutorialStep(String title, String description) {
            this(title, description, null);
        }

        /**
         * Sets the action and the flag together so the two stay consistent, and returns the step
         * for chaining.
         */
        public TutorialStep setRequiredAction(Runnable action) {
            this.requiredAction = action;
            this.requiresAction = true;
            return this;
        }

        /**
         * Returns the same step so the setters can be chained after the constructor.
         */
        public TutorialStep setOptional(boolean optional) {
            this.isOptional = optional;
            return this;
        }

        /**
         * Replaces any target given to the constructor; null means no spotlight and no arrow.
         */
        public TutorialStep setTargetNodeId(String targetNodeId) {
            this.targetNodeId = targetNodeId;
            return this;
        }
    }

    /**
     * Creates a new interactive tutorial.
     *
     * @param stage the primary stage
     * @param scene the application scene
     */
    public InteractiveTutorial(Stage stage, Scene scene) {
        this.stage = stage;
        this.applicationScene = scene;
        // The root must be captured before initializeUI runs, because that method attaches the
        // overlay to it and registers the resize listeners.
        this.rootNode = scene.getRoot();
        this.steps = new ArrayList<>();

        // Builds all the controls and fields up front, so they exist before any step is added or
        // shown.
        initializeUI();
        LOGGER.debug("InteractiveTutorial initialized");
    }

    /**
     * Adds a step to the tutorial.
     *
     * @param step the tutorial step
     * @return this tutorial for chaining
     */
    public InteractiveTutorial addStep(TutorialStep step) {
        // Once 20 steps are stored, further steps are dropped with a warning while the chain
        // carries on; for example, the 21st call adds nothing.
        if (steps.size() < MAX_STEPS) {
            steps.add(step);
        } else {
            LOGGER.warn("Maximum steps reached ({}), ignoring additional step", MAX_STEPS);
        }
        return this;
    }

    /**
     * Adds a simple step with text.
     *
     * @param title       step title
     * @param description step description
     * @param targetNodeId node ID to highlight (null for none)
     * @return this tutorial for chaining
     */
    public InteractiveTutorial addStep(String title, String description, String targetNodeId) {
        // Delegates to the step overload so that the MAX_STEPS cap applies here as well.
        return addStep(new TutorialStep(title, description, targetNodeId));
    }

    /**
     * Adds a step that requires user action.
     *
     * @param title          step title
     * @param description    step description
     * @param targetNodeId   node ID to highlight
     * @param requiredAction action to perform
     * @return this tutorial for chaining
     */
    public InteractiveTutorial addStepWithAction(String title, String description,
                                                  String targetNodeId, Runnable requiredAction) {
        TutorialStep step = new TutorialStep(title, description, targetNodeId);
        // Sets the fields directly, with the same effect as setRequiredAction.
        step.requiredAction = requiredAction;
        step.requiresAction = true;
        return addStep(step);
    }

    /**
     * Sets a callback for when the tutorial completes.
     *
     * @param callback the callback
     * @return this tutorial for chaining
     */
    public InteractiveTutorial onComplete(Runnable callback) {
        // Replaces any earlier callback; it runs at the end of the fade-out in stop(), whether the
        // tutorial finished or was skipped.
        this.onCompleteCallback = callback;
        return this;
    }

    /**
     * Sets a callback for when the step changes.
     *
     * @param callback the callback with step index
     * @return this tutorial for chaining
     */
    public InteractiveTutorial onStepChange(Consumer<Integer> callback) {
        // Replaces any earlier callback; it fires after the card has been updated for the new
        // step.
        this.onStepChangeCallback = callback;
        return this;
    }

    /**
     * Starts the tutorial.
     */
    public void start() {
        // With no steps nothing is shown, and isActive stays false.
        if (steps.isEmpty()) {
            LOGGER.warn("No tutorial steps defined");
            return;
        }

        // A second start while running does nothing, so the current index is not reset mid-tour.
        if (isActive) {
            LOGGER.debug("Tutorial already active");
            return;
        }

        isActive = true;
        currentStepIndex = 0;
        // A fade-out still running from a stop() just before would hide this run's overlay.
        if (fadeOut != null) fadeOut.stop();
        // The overlay is made visible at opacity 0 so that the fade below can bring it from 0 to 1
        // over 300 ms.
        overlay.setVisible(true);
        overlay.setOpacity(0);

        // Fade in overlay
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), overlay);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();

        // The first step is filled in at once, while the overlay is still fading in.
        showStep(0);

        LOGGER.info("Interactive tutorial started with {} steps", steps.size());
    }

    /**
     * Stops the tutorial.
     */
    public void stop() {
        // Calling stop when inactive does nothing, so a second stop cannot start another fade or
        // run the callback twice.
        if (!isActive) return;

        // Cleared first so the resize listeners stop moving the spotlight while the fade-out runs.
        isActive = false;
        stopAnimations();

        // Fade out overlay
        fadeOut = new FadeTransition(Duration.millis(300), overlay);
        // Starts from full opacity whatever the overlay's current opacity is.
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        // Hiding happens only once the fade ends; until then the overlay keeps catching clicks.
        fadeOut.setOnFinished(e -> {
            overlay.setVisible(false);
            if (onCompleteCallback != null) {
                onCompleteCallback.run();
            }
        });
        fadeOut.play();

        LOGGER.debug("Tutorial stopped");
    }

    /**
     * Skips the tutorial.
     */
    public void skip() {
        if (!isActive) return;

        // Logs the position one-based, for example 3/7 when skipped on index 2.
        LOGGER.info("Tutorial skipped at step {}/{}", currentStepIndex + 1, steps.size());
        stop();
    }

    /**
     * Checks if the tutorial is active.
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Gets the current step index.
     */
    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    /**
     * Gets the total number of steps.
     */
    public int getTotalSteps() {
        return steps.size();
    }

    /**
     * Goes to a specific step.
     *
     * @param index the step index
     */
    public void goToStep(int index) {
        // An index out of range, or any call while inactive, is ignored quietly, whereas showStep
        // itself treats an out-of-range index as completion.
        if (index >= 0 && index < steps.size() && isActive) {
            currentStepIndex = index;
            showStep(currentStepIndex);
        }
    }

    private void initializeUI() {
        overlay = new StackPane();
        // Dims the application beneath with black at 60% opacity.
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6);");
        overlay.setVisible(false);
        // Picking on bounds makes the overlay take mouse events over its whole area, which blocks
        // the application underneath while the overlay is visible.
        overlay.setPickOnBounds(true);

        // Spotlight rectangle, placed by hand over the target (unmanaged, in overlay coordinates)
        spotlight = new Rectangle();
        // The fill stays transparent, so the target is seen through the same dim layer and only
        // the stroke, set per step, marks it.
        spotlight.setFill(Color.TRANSPARENT);
        spotlight.setStroke(Color.TRANSPARENT);
        spotlight.setArcWidth(20);
        spotlight.setArcHeight(20);
        spotlight.setStrokeWidth(3);
        // As an unmanaged node the StackPane neither centres nor resizes it, so the setX, setY,
        // width and height calls in updateSpotlight place it directly.
        spotlight.setManaged(false);
        // Lets clicks pass through the frame to the overlay.
        spotlight.setMouseTransparent(true);

        // Tooltip box
        tooltipBox = createTooltipBox();

        // Arrow indicator
        arrowIndicator = createArrowIndicator();

        // Assemble with proper layering
        overlay.getChildren().addAll(spotlight, tooltipBox, arrowIndicator);
        // Unmanaged, so the StackPane does not lay it out; positionArrow sets its layoutX and
        // layoutY in overlay coordinates.
        arrowIndicator.setManaged(false);

        // Position tooltip at bottom center by default
        StackPane.setAlignment(tooltipBox, Pos.BOTTOM_CENTER);
        // Keeps the card 30 px above the bottom edge and at least 20 px from each side.
        StackPane.setMargin(tooltipBox, new Insets(0, 20, 30, 20));

        // Position arrow (will be updated based on target)
        StackPane.setAlignment(arrowIndicator, Pos.BOTTOM_CENTER);
        StackPane.setMargin(arrowIndicator, new Insets(0, 0, 230, 0));

        // Add to root
        if (rootNode instanceof Pane) {
            ((Pane) rootNode).getChildren().add(overlay);
        }

        // Listen for window resize to update positions
        applicationScene.widthProperty().addListener((obs, oldVal, newVal) -> {
            // A resize can move the target, so the frame is recomputed for the current step.
            if (isActive) updateSpotlight();
        });
        applicationScene.heightProperty().addListener((obs, oldVal, newVal) -> {
            if (isActive) updateSpotlight();
        });
    }

    /**
     * Besides returning the card, this assigns the stepTitle, stepCounter, stepDescription,
     * progressBar and button fields, which showStep later fills in.
     */
    private VBox createTooltipBox() {
        VBox box = new VBox(10);
        // The width stays between 300 and 500 px.
        box.setMaxWidth(500);
        // Capping the height at the preferred height stops the StackPane from stretching the card
        // to the full overlay height.
        box.setMaxHeight(Region.USE_PREF_SIZE);
        box.setMinWidth(300);
        box.setPadding(new Insets(20));
        box.setStyle(
                "-fx-background-color: white;" +
                        "-fx-background-radius: 12;" +
                        "-fx-border-color: #e0e0e0;" +
                        "-fx-border-radius: 12;" +
                        "-fx-border-width: 1;" +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 20, 0, 0, 5);"
        );
        box.getStyleClass().add("theme-fix-surface");

        // Header with title and step counter
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        stepTitle = new Label();
        stepTitle.setFont(Font.font("System", FontWeight.BOLD, 16));
        stepTitle.setStyle("-fx-text-fill: #2c3e50;");
        stepTitle.getStyleClass().add("panel-heading");

        Region spacer = new Region();
        // The growing spacer pushes the step counter to the right edge of the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        stepCounter = new Label();
        stepCounter.setStyle("-fx-text-fill: #999; -fx-font-size: 12px;");

        header.getChildren().addAll(stepTitle, spacer, stepCounter);

        // Step description
        stepDescription = new Text();
        // 460 is the 500 px maximum width less 20 px of padding on each side, so the text wraps
        // inside the card.
        stepDescription.setWrappingWidth(460);
        stepDescription.setFont(Font.font("System", 14));
        stepDescription.setFill(Color.web("#555"));
        stepDescription.setTextAlignment(TextAlignment.LEFT);

        // Progress bar
        progressBar = new ProgressBar(0);
        // A very large preferred width lets the bar fill the width the card gives it.
        progressBar.setPrefWidth(Double.MAX_VALUE);
        progressBar.setStyle("-fx-accent: #4CAF50;");

        // Button row
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(5, 0, 0, 0));

        backButton = new Button("\u2190 Back");
        backButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #666;");
        backButton.setOnAction(e -> previousStep());
        // Hidden at first; showStep shows it from index 1 onward.
        backButton.setVisible(false);

        skipButton = new Button("Skip Tutorial");
        skipButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #999;");
        // Skip goes through skip(), so the completion callback still runs after the fade-out.
        skipButton.setOnAction(e -> skip());

        nextButton = new Button("Next \u2192");
        nextButton.setStyle(
                "-fx-background-color: #4CAF50;" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 8 20;" +
                        "-fx-background-radius: 4;"
        );
        // Next either advances or, on the last step, completes the tutorial.
        nextButton.setOnAction(e -> nextStep());

        buttonBox.getChildren().addAll(backButton, skipButton, nextButton);

        // Top to bottom: header, description, progress bar, buttons.
        box.getChildren().addAll(header, stepDescription, progressBar, buttonBox);

        return box;
    }

    private Label createArrowIndicator() {
        Label arrowLabel = new Label("\u2b06");
        arrowLabel.setFont(Font.font("System", 32));
        arrowLabel.setStyle("-fx-text-fill: #4CAF50;");
        arrowLabel.setEffect(new DropShadow(10, Color.rgb(0, 0, 0, 0.3)));
        // Hidden until a step's target node is found.
        arrowLabel.setVisible(false);
        return arrowLabel;
    }

    /**
     * Fills the card for one step and is the single place where the index, spotlight, arrow, pulse
     * and step callback are brought up to date.
     */
    private void showStep(int index) {
        // An out-of-range index ends the tutorial; for example, with 7 steps index 7 calls
        // completeTutorial.
        if (index < 0 || index >= steps.size()) {
            completeTutorial();
            return;
        }

        TutorialStep step = steps.get(index);
        currentStepIndex = index;

        // Update UI
        stepTitle.setText(step.title);
        stepDescription.setText(step.description);
        stepCounter.setText((index + 1) + " / " + steps.size());
        // For index 2 of 7 the counter reads "3 / 7" and progress is 3/7, about 0.43; the last
        // step reaches 1.0.
        progressBar.setProgress((double) (index + 1) / steps.size());

        // Update button visibility
        backButton.setVisible(index > 0);
        skipButton.setVisible(true);

        // On the last step the label changes, and the next press goes through nextStep to
        // completeTutorial.
        if (index == steps.size() - 1) {
            nextButton.setText("\ud83c\udf89 Done!");
            nextButton.setStyle(
                    "-fx-background-color: #4CAF50;" +
                            "-fx-text-fill: white;" +
                            "-fx-font-weight: bold;" +
                            "-fx-padding: 8 20;" +
                            "-fx-background-radius: 4;"
            );
        } else {
            nextButton.setText("Next \u2192");
            nextButton.setStyle(
                    "-fx-background-color: #4CAF50;" +
                            "-fx-text-fill: white;" +
                            "-fx-font-weight: bold;" +
                            "-fx-padding: 8 20;" +
                            "-fx-background-radius: 4;"
            );
        }

        // Show tooltip with animation
        showTooltipAnimated();

        // Update spotlight
        updateSpotlight(step.targetNodeId);

        // Position arrow toward target
        if (step.targetNodeId != null) {
            // updateSpotlight moves the arrow only if it is already visible, so this block sets
            // the arrow's visibility and position for the new step itself.
            Node target = findNode(step.targetNodeId);
            if (target != null) {
                arrowIndicator.setVisible(true);
                positionArrow(target);
            } else {
                arrowIndicator.setVisible(false);
            }
        } else {
            arrowIndicator.setVisible(false);
        }

        // Start pulse animation
        startPulseAnimation();

        // Call step change callback
        if (onStepChangeCallback != null) {
            // Runs after every control has been updated, so the callback sees the new step on
            // screen.
            onStepChangeCallback.accept(index);
        }

        LOGGER.debug("Showing step {}/{}: {}", index + 1, steps.size(), step.title);
    }

    private void showTooltipAnimated() {
        // Resetting to transparent and 95% scale first makes each step replay the entrance from
        // the same start.
        tooltipBox.setOpacity(0);
        tooltipBox.setScaleX(0.95);
        tooltipBox.setScaleY(0.95);

        FadeTransition fade = new FadeTransition(Duration.millis(300), tooltipBox);
        fade.setFromValue(0);
        fade.setToValue(1);

        ScaleTransition scale = new ScaleTransition(Duration.millis(300), tooltipBox);
        scale.setFromX(0.95);
        scale.setFromY(0.95);
        scale.setToX(1);
        scale.setToY(1);

        // Fade and scale run together over 300 ms, ending at opacity 1 and scale 1.
        ParallelTransition parallel = new ParallelTransition(fade, scale);
        parallel.play();
    }

    private void updateSpotlight() {
        // Checks the index so a resize cannot read past the end of the list.
        if (currentStepIndex < steps.size()) {
            updateSpotlight(steps.get(currentStepIndex).targetNodeId);
        }
    }

    private void updateSpotlight(String targetNodeId) {
        // The stroke is cleared first, so a step with no target, or an unresolved one, shows no
        // frame.
        spotlight.setStroke(Color.TRANSPARENT);
        if (targetNodeId == null) {
            overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6);");
            return;
        }

        Node target = findNode(targetNodeId);
        if (target == null) {
            // A missing id only logs a warning; the step still shows without a frame.
            LOGGER.warn("Target node not found: {}", targetNodeId);
            overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6);");
            return;
        }

        // Target found: the overlay keeps the same dimmed background and the spotlight frames it
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.6);");
        // Maps the target's bounds into scene coordinates and then into the overlay's own, because
        // the spotlight is positioned inside the overlay whatever the target's nesting.
        Bounds bounds = overlay.sceneToLocal(target.localToScene(target.getBoundsInLocal()));
        // Pads 6 px on each side: a target at x 100 with width 80 gives a frame at x 94 with width
        // 92.
        spotlight.setX(bounds.getMinX() - 6);
        spotlight.setY(bounds.getMinY() - 6);
        spotlight.setWidth(bounds.getWidth() + 12);
        spotlight.setHeight(bounds.getHeight() + 12);
        spotlight.setStroke(Color.web("#4CAF50"));
        // Keeps the arrow on the target when a resize triggers this method.
        if (arrowIndicator.isVisible()) {
            positionArrow(target);
        }
    }

    private Node findNode(String id) {
        // CSS id lookup beneath the root; it returns a matching node, or null when there is none.
        return rootNode.lookup("#" + id);
    }

    private void positionArrow(Node target) {
        // The arrow is unmanaged, so its layout is in the overlay's coordinates. Target at minX
        // 100, width 80, minY 200 gives x 140 and y 190. The layout then becomes 124, 150: 16 px
        // left to centre the 32 px glyph, 40 px up for its height.
        Bounds bounds = overlay.sceneToLocal(target.localToScene(target.getBoundsInLocal()));

        // Position arrow above target
        double x = bounds.getMinX() + bounds.getWidth() / 2;
        double y = bounds.getMinY() - 10;

        // No parent sizes an unmanaged node, so autosize gives the label its preferred size before
        // it is placed.
        arrowIndicator.autosize();
        arrowIndicator.setLayoutX(x - 16);
        arrowIndicator.setLayoutY(y - 40);
        arrowIndicator.setVisible(true);
    }

    private void nextStep() {
        // On the last index this finishes the tutorial instead of moving on.
        if (currentStepIndex < steps.size() - 1) {
            showStep(currentStepIndex + 1);
        } else {
            completeTutorial();
        }
    }

    private void previousStep() {
        // On the first step this does nothing.
        if (currentStepIndex > 0) {
            showStep(currentStepIndex - 1);
        }
    }

    /**
     * Reached both from Next on the last step and from an out-of-range index in showStep; either
     * way the end goes through stop().
     */
    private void completeTutorial() {
        LOGGER.info("Tutorial completed successfully");
        stop();
    }

    private void startPulseAnimation() {
        // The previous pulse is stopped first, so only one timeline drives translateY at a time.
        stopAnimations();

        // Two-second cycle: the box rises 8 px by 1 s and returns by 2 s. Opacity is left to the
        // step's fade-in.
        pulseAnimation = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(tooltipBox.translateYProperty(), 0)),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(tooltipBox.translateYProperty(), -8)),
                new KeyFrame(Duration.millis(2000),
                        new KeyValue(tooltipBox.translateYProperty(), 0))
        );
        // Repeats until stopAnimations, which runs on each new step and in stop().
        pulseAnimation.setCycleCount(Animation.INDEFINITE);
        pulseAnimation.play();
    }

    private void stopAnimations() {
        if (pulseAnimation != null) pulseAnimation.stop();
        if (tooltipAnimation != null) tooltipAnimation.stop();
    }

    // ========== BUILDER ==========

    /**
     * Creates a new tutorial builder.
     *
     * @param stage the stage
     * @param scene the scene
     * @return a new builder
     */
    public static TutorialBuilder builder(Stage stage, Scene scene) {
        // The builder creates the tutorial at once, so the overlay is attached to the scene root
        // before any step is added.
        return new TutorialBuilder(stage, scene);
    }

    /**
     * Builder for interactive tutorials.
     */
    public static class TutorialBuilder {
        /**
         * A single instance that every builder call changes in place.
         */
        private final InteractiveTutorial tutorial;

        public TutorialBuilder(Stage stage, Scene scene) {
            this.tutorial = new InteractiveTutorial(stage, scene);
        }

        public TutorialBuilder step(String title, String description, String targetNodeId) {
            tutorial.addStep(title, description, targetNodeId);
            return this;
        }

        public TutorialBuilder step(String title, String description) {
            tutorial.addStep(title, description, null);
            return this;
        }

        public TutorialBuilder step(TutorialStep step) {
            tutorial.addStep(step);
            return this;
        }

        public TutorialBuilder onComplete(Runnable callback) {
            tutorial.onComplete(callback);
            return this;
        }

        public TutorialBuilder onStepChange(Consumer<Integer> callback) {
            tutorial.onStepChange(callback);
            return this;
        }

        /**
         * Returns that same instance, so later builder calls still change it.
         */
        public InteractiveTutorial build() {
            return tutorial;
        }

        /**
         * Starts without build(), for callers that do not keep a reference.
         */
        public void start() {
            tutorial.start();
        }
    }

    /**
     * Creates a default tutorial for AudioManager.
     *
     * @param stage the stage
     * @param scene the scene
     * @return a configured tutorial
     */
    public static InteractiveTutorial createDefaultTutorial(Stage stage, Scene scene) {
        // Seven steps: the ones that name browseButton, batchQueueTableView, configurationPanel
        // and processButton are framed only if nodes with those ids exist under the root; the rest
        // show the card alone.
        return builder(stage, scene)
                .step("\ud83c\udfb5 Welcome to AudioManager!",
                        "Welcome to AudioManager, your professional audio transcription tool.\n\n" +
                                "This quick tour will show you the main features and how to get started.",
                        null)
                .step("\ud83d\udcc1 Add Audio Files",
                        "Start by clicking the 'Browse' button to select audio files.\n\n" +
                                "You can select multiple files at once for batch processing.\n" +
                                "Supported formats: MP3, WAV, FLAC, OGG, M4A, and more.",
                        "browseButton")
                .step("\ud83d\udcca Manage Your Queue",
                        "Your files appear in the batch queue.\n\n" +
                                "You can:\n" +
                                "\u2022 Drag & drop to reorder files\n" +
                                "\u2022 Right-click for more options\n" +
                                "\u2022 Remove files with the Delete key\n" +
                                "\u2022 Set priority levels (High, Normal, Low)",
                        "batchQueueTableView")
                .step("\u2699\ufe0f Configure Settings",
                        "Adjust the settings to match your needs.\n\n" +
                                "\u2022 Choose a Whisper model (larger = more accurate)\n" +
                                "\u2022 Select language for transcription\n" +
                                "\u2022 Enable GPU acceleration for faster processing\n" +
                                "\u2022 Configure output formats",
                        "configurationPanel")
                .step("\ud83d\ude80 Start Processing",
                        "Ready to transcribe? Click 'Start Processing'!\n\n" +
                                "Watch the progress bar and see individual file progress.\n" +
                                "You can cancel at any time with the same button.",
                        "processButton")
                .step("\ud83d\udcdd Review Your Transcripts",
                        "Transcripts are saved in your output directory.\n\n" +
                                "Formats available:\n" +
                                "\u2022 SRT (subtitles with timestamps)\n" +
                                "\u2022 TXT (plain text)\n" +
                                "\u2022 DOCX (Word document)\n" +
                                "\u2022 HTML (web page)\n" +
                                "\u2022 JSON (structured data)",
                        null)
                .step("\ud83c\udf89 You're Ready!",
                        "You now know the basics of AudioManager.\n\n" +
                                "Tips:\n" +
                                "\u2022 Press F1 for the Troubleshooting Guide\n" +
                                "\u2022 Press Ctrl+Shift+D to toggle Dark Mode\n" +
                                "\u2022 Press Ctrl+Shift+W to watch a folder\n\n" +
                                "Enjoy using AudioManager! \ud83d\ude80",
                        null)
                .onComplete(() -> LOGGER.info("Default tutorial completed"))
                .build();
    }
}
