/*
 * Builds the status strip of a Presentation: labels, icons and progress bars grouped into ten
 * sections (run status, model time, step, experiment and simulation progress, date, events and
 * frames per second, memory, elapsed seconds), which the user shows or hides through a right-click
 * popup of check items. A java.util.Timer created in start() runs PerformanceMonitorTask about
 * once a second on its own thread. The task samples step count, frame number and heap use into
 * volatile fields and calls refresh(true), which moves to the event dispatch thread before it
 * touches any component. refresh(false) updates only the model-driven fields and is throttled to
 * one pass per 200 ms, while refresh(true) also redraws run count, rates, memory and seconds.
 * start() and stop() follow addNotify and removeNotify.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.ExperimentParamVariation;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.EmptyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Extends JToolBar so the items sit in one row; the constructor turns floating off and makes the
 * toolbar rollover.
 */
public class StatusBar extends JToolBar
{
    private static final long serialVersionUID = -4689287268317406544L;

    /**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int STATUS = 0;
    /**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int TIME = 1;
    /**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int STEP = 2;
    /**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int EXPERIMENT = 3;
	/**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int SIMULATION = 4;
	/**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int DATE = 5;
	/**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int EPS = 6;
	/**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int FPS = 7;
	/**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int MEMORY = 8;
	/**
     *  Visibility flag.
     *  
     *  @see #setSectionVisible(int, boolean)
     */
	public final static int SECONDS = 9;
		
	/**
	 * Supplies the experiment, engine, icons, mode and panel frame counter; it is fixed for the
	 * bar's lifetime.
	 */
	private final Presentation presentation;
	/**
	 * Wall-clock millis of the last model-field update, read by the 200 ms throttle in refresh;
	 * starting at Long.MIN_VALUE makes the first unforced call always pass.
	 */
	private volatile long timeLastRefresh = Long.MIN_VALUE;
	
	/**
	 * Non-null only between start() and stop(); those two are synchronized, so a second start()
	 * cannot create a second timer.
	 */
	private Timer performanceMonitor;
	/**
	 * Written by PerformanceMonitorTask on the timer thread and read in refresh on the event
	 * dispatch thread, hence volatile; both stay 0 until the monitor's second tick.
	 */
	private volatile double eventsPerSecond, framesPerSecond;
	/**
	 * Bytes of heap in use and the heap ceiling, sampled on each tick; both are 0 until the first
	 * tick.
	 */
	private volatile long memUsed, memMax;
    
    /**
     * Components are grouped per section in the order the constructor adds them; setSectionVisible
     * toggles a whole group, and the refresh methods then decide which members inside a visible
     * group actually show.
     */
    private InfoTitle titleStatus;
    private InfoValue valueStartCount;
    private InfoIcon infoIconStatus;
    private InfoValue valueStatusText;
    private Separator separatorStatus;
    private InfoTitle titleTime;
    private InfoValue valueTime;
    /**
     * setSectionVisible never touches this icon; refreshModelFields shows it only while the TIME
     * title is visible, a root model exists and real-time mode is on.
     */
    private InfoIcon infoRTViolation;
    private Separator separatorTime;
    private InfoTitle titleStep;
    private InfoValue valueStep;
    private InfoIcon infoIconDiscrete;
    private InfoIcon infoIconContinuous;
    private Separator separatorStep;
    private InfoTitle titleExperiment;
    private InfoProgress barExperiment;
    private InfoValue valueNoExperimentLimit;
    private Separator separatorExperiment;
    private InfoTitle titleSimulation;
    /**
     * Typed as JComponent because it is either an InfoProgress or a JParallelProgressBar, chosen
     * once in the constructor from the experiment's parallel evaluator count.
     */
    private JComponent barSimulation;
    private InfoValue valueNoStopTime;
    private Separator separatorSimulation;
    private InfoTitle titleDate;
    private InfoValue valueDate;
    private Separator separatorDate;
    /**
     * No section hides this button; its position anchors the customize popup.
     */
    private Presentation.Button buttonCustomize;
    private Separator separatorEps;
    private InfoTitle titleEps;
    private InfoValue valueEps;
    private Separator separatorFps;
    private InfoTitle titleFps;
    private InfoValue valueFps;
    private Separator separatorMemory;
    private InfoTitle titleMemory;
    private InfoProgress barMemory;
    /**
     * Shown and hidden with the MEMORY section through setVisibleInternal rather than setVisible.
     */
    private Presentation.Button buttonGC;
    private Separator separatorSeconds;
    private InfoValue valueSeconds;

	/**
	 * Created during field initialization, before the constructor body; it reads the section
	 * components only when shown, by which time they exist.
	 */
	private PopupMenu popupMenu = new PopupMenu();
    
    /**
     * English symbols pin the decimal separator to '.' whatever the default locale is.
     */
    private final static DecimalFormatSymbols englishFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * These shared static formats are used only from refresh and refreshModelFields, which do
     * their work on the event dispatch thread.
     */
    private final static DecimalFormat timeFormat = new DecimalFormat(Messages.StatusBar_timeFormat, englishFormatSymbols);
    private final static DecimalFormat fpsFormat = new DecimalFormat(Messages.StatusBar_fpsFormat, englishFormatSymbols);
    private final static DecimalFormat secFormat = new DecimalFormat(Messages.StatusBar_secFormat, englishFormatSymbols);
    
    /**
     *  Switches section visibility. Possible sections:
     *  <UL>
     *  <LI> {@link #STATUS}
     *  <LI> {@link #TIME}
     *  <LI> {@link #STEP}
     *  <LI> {@link #EXPERIMENT}
     *  <LI> {@link #SIMULATION}
     *  <LI> {@link #DATE}
     *  <LI> {@link #EPS}
     *  <LI> {@link #FPS}
     *  <LI> {@link #MEMORY}
     *  <LI> {@link #SECONDS}
     *  </UL>
     */
    public void setSectionVisible(final int ID, final boolean vis)
    {
	    // IDs outside 0..9 match no case and change nothing. Showing a section makes every member
	    // visible, including alternatives such as a bar and its no-limit label or both model-type
	    // icons; the next refresh hides the ones that do not apply.
	    switch(ID)
	    {
	        case STATUS:
	        {
	            titleStatus.setVisible(vis);
	            valueStartCount.setVisible(vis);
	        	infoIconStatus.setVisible(vis);
	            valueStatusText.setVisible(vis);
	            separatorStatus.setVisible(vis);
	        }
	        break;
	        
	        case TIME:
	        {
	            titleTime.setVisible(vis);
	            valueTime.setVisible(vis);
	            separatorTime.setVisible(vis);
	        }
	        break;
	        
	        case STEP:
	        {
	            titleStep.setVisible(vis);
	            valueStep.setVisible(vis);
	            infoIconContinuous.setVisible(vis);
	            infoIconDiscrete.setVisible(vis);
	            separatorStep.setVisible(vis);
	        }
	        break;
	        
	        case EXPERIMENT:
	        {
	            titleExperiment.setVisible(vis);
	            barExperiment.setVisible(vis);
	            valueNoExperimentLimit.setVisible(vis);
	            separatorExperiment.setVisible(vis);
	        }
	        break;

	        case SIMULATION:
	        {
	            titleSimulation.setVisible(vis);
	            barSimulation.setVisible(vis);
	            valueNoStopTime.setVisible(vis);
	            separatorSimulation.setVisible(vis);
	        }
	        break;
	        
	        case DATE:
	        {
	            titleDate.setVisible(vis);
	            valueDate.setVisible(vis);
	            separatorDate.setVisible(vis);
	        }
	        break;
	        
	        case EPS:
	        {
	        	separatorEps.setVisible(vis);
	            titleEps.setVisible(vis);
	            valueEps.setVisible(vis);
	        }
	        break;
	        
	        case FPS:
	        {
	        	separatorFps.setVisible(vis);
	            titleFps.setVisible(vis);
	            valueFps.setVisible(vis);
	        }
	        break;
	        
	        case MEMORY:
	        {
	        	separatorMemory.setVisible(vis);
	            titleMemory.setVisible(vis);
	            barMemory.setVisible(vis);
	            buttonGC.setVisibleInternal(vis);
	        }
	        break;
	        
	        case SECONDS:
	        {
	        	// SECONDS has no title label, so the popup reads valueSeconds' visibility to tick
	        	// its item.
	        	separatorSeconds.setVisible(vis);
	            valueSeconds.setVisible(vis);
	        }
	        break;
	    }
    }
    
    /**
     * Returns at once if a timer already runs. Otherwise the task first fires after 100 ms and
     * then at a fixed rate of every 1000 ms on the timer's own thread.
     */
    synchronized void start()
    {
        if (performanceMonitor != null) 
        	return;
        
        performanceMonitor = new Timer(Messages.StatusBar_performanceMonitorName);
        performanceMonitor.scheduleAtFixedRate(new PerformanceMonitorTask(), 100, 1000);
        
        // A parallel simulation bar is given the same timer; stop() gives it null again.
        if (barSimulation instanceof JParallelProgressBar)
        	 ((JParallelProgressBar) barSimulation).setWorkerTimer(performanceMonitor);
    }
    
    /**
     * Counterpart of start() that does nothing when no timer runs. Clearing the field lets a later
     * start() build a fresh Timer, since a cancelled java.util.Timer cannot schedule tasks again.
     */
    synchronized void stop()
    {   
        if (performanceMonitor == null)
            return;
    	
        performanceMonitor.cancel();
        performanceMonitor = null;
        
        if (barSimulation instanceof JParallelProgressBar)
        	((JParallelProgressBar) barSimulation).setWorkerTimer(null);
    }
    
    /**
     * The performance monitor calls this with force=true on each tick. Unforced calls update only
     * status, time, step, progress and date, at most once per 200 ms; forced calls skip the
     * throttle and also update run count, model-type icons, EPS, FPS, memory and seconds.
     */
    void refresh(boolean force)
    {
        // Any thread may call this: off the event dispatch thread the same call is queued with
        // invokeLater and this invocation returns, so components are touched only on that thread.
        if (!SwingUtilities.isEventDispatchThread())
        {
            // re-dispatch to the event dispatch thread
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refresh(force);
                    }
                });
            return;
        }
        
        // limit refresh rate
        final long timeCurrent = System.currentTimeMillis();
        // Throttle example: after a refresh at 10,000 ms, a call at 10,150 gives 9,950 > 10,000,
        // false, and is skipped; a call at 10,201 gives 10,001 and passes.
        if (!force)
        {
            if (timeCurrent - 200 > timeLastRefresh)
            {
                refreshModelFields();
                timeLastRefresh = timeCurrent;
            }
            // Returns whether or not the update ran, so unforced calls never reach the fields
            // below.
            return;
        }

        // refresh
        timeLastRefresh = timeCurrent;
        refreshModelFields();
        
        final Experiment experiment = presentation.getExperiment();
        final Engine engine = experiment.getEngine();
        
        valueStartCount.setText(Utilities.format(experiment.getRunCount()));

        // Model types 1 and 3 show the discrete icon, 2 and 3 the continuous icon, any other value
        // neither; both icons also need a root model and a visible STEP title.
        boolean modelExist = (engine.getRoot() != null);
        int modelType = engine.getModelType();

        infoIconDiscrete.setVisible(modelExist && (titleStep.isVisible()) && 
                (modelType == 1 || modelType == 3));
        infoIconContinuous.setVisible(modelExist && (titleStep.isVisible()) &&
                (modelType == 2 || modelType == 3));
        
        // The rates come from the monitor task; EPS is rounded to a whole number, e.g. 1999.6
        // shows as 2000.
        valueEps.setText(Utilities.format((int) Math.round(eventsPerSecond)));
        valueFps.setText(fpsFormat.format(framesPerSecond));
        
        // Turns red above 70% of the ceiling: 750 MB used of 1000 MB exceeds 700 MB.
        barMemory.setForeground( 
        	(memUsed > memMax*0.7) ? UtilitiesColor.RED : UtilitiesColor.SLATE_GRAY );
        // Truncated percent of the ceiling: 750 of 1000 MB gives 75. Before the first tick both
        // values are 0, 0.0/0 is NaN, and the int cast turns NaN into 0.
        int memFrac = (int)(100.0 * memUsed / memMax);
        barMemory.setValue(memFrac);
        // Integer division by 1,048,576 gives whole megabytes, e.g. 786,432,000 bytes becomes 750.
        int memUsedMb = Math.round(memUsed / (1024 * 1024));
        int memMaxMb = Math.round(memMax / (1024 * 1024));
        barMemory.setString( String.format(Messages.StatusBar_memoryText,Utilities.format(memUsedMb),Utilities.format(memMaxMb)) );
        
        valueSeconds.setText(secFormat.format(experiment.getRunTimeSeconds()) );
    }
    
    /**
     * States 0, 1, 2, 4, 5 and 6 set a matching icon and text; any other state leaves both as they
     * were.
     */
    private void refreshModelFields()
    {
        final Presentation presentation = this.presentation;
    	final Experiment experiment = presentation.getExperiment();
        switch (experiment.getState())
        {
            case 5:
                infoIconStatus.setIcon(presentation.icons.Error);
                valueStatusText.setText(Messages.StatusBar_statusError);
                break;
            case 0:
                infoIconStatus.setIcon(presentation.icons.Idle);
                valueStatusText.setText(Messages.StatusBar_statusIdle);
                break;
            case 1:
                infoIconStatus.setIcon(presentation.icons.Paused);
                valueStatusText.setText(Messages.StatusBar_statusPaused);
                break;
            case 2:
                infoIconStatus.setIcon(presentation.icons.Running);
                valueStatusText.setText(Messages.StatusBar_statusRunning);
                break;
            case 4:
                infoIconStatus.setIcon(presentation.icons.Finished);
                valueStatusText.setText(Messages.StatusBar_statusFinished);
                break;
            case 6:
                infoIconStatus.setIcon(presentation.icons.PleaseWait);
                valueStatusText.setText(Messages.StatusBar_statusPleaseWait);
                break;
        }
        
        Engine engine = experiment.getEngine();
        // Without a root model, time, step and date show '-'.
        boolean modelExist = (experiment.getEngine().getRoot() != null);
        double time = engine.time();
        valueTime.setText(modelExist ? timeFormat.format(time) : "-");
        
        
        // When the icon is visible, it is enabled only if real time is not being maintained;
        // disabled, it draws with the EmptyIcon set in the constructor. An exception from the
        // real-time query leaves the enabled state unchanged.
        infoRTViolation.setVisible( titleTime.isVisible() && modelExist && engine.getRealTimeMode() );
        if (infoRTViolation.isVisible())
        	try
        	{
        		infoRTViolation.setEnabled(
        			titleTime.isVisible() && engine.getRealTimeMode() && !engine.isRealTimeMaintained() );	
        	}
        	catch(Exception e){}
        
        // Step count followed by event count in brackets, e.g. step 12 with 40 events shows as '12
        // [40]'.
        valueStep.setText(modelExist ? Utilities.format(engine.getStep()) + " [" + Utilities.format(engine.getEventCount()) + "]" : "-");
        // Negative progress hides the bar and shows the no-limit label, but only while the
        // EXPERIMENT title is visible. Otherwise 0.456 rounds to 46 and shows as '46%'.
        double progress = experiment.getProgress();
        if (progress < 0)
        {
        	barExperiment.setVisible(false);
        	valueNoExperimentLimit.setVisible(titleExperiment.isVisible());
        }
        else
        {
            barExperiment.setVisible(titleExperiment.isVisible());
        	int progressPercent = (int) Math.round(100*progress);
        	barExperiment.setValue(progressPercent);
            barExperiment.setString(progressPercent + "%"); //$NON-NLS-1$
            valueNoExperimentLimit.setVisible(false);
        }
        
        // Optimization and parameter-variation experiments report one progress value per
        // simulation; any other experiment wraps the engine's single value in a one-element array.
        double progressSim[];
        if(experiment instanceof ExperimentOptimization)
        	progressSim = ((ExperimentOptimization) experiment).getSimulationProgress_xjal(null);
        else if(experiment instanceof ExperimentParamVariation)
        	progressSim = ((ExperimentParamVariation) experiment).getSimulationProgress_xjal(null);
        else
        	progressSim = new double[]{ engine.getProgress() };
        
        // The bar shows if any entry is non-negative; it is hidden when every entry is negative,
        // and also for an empty array.
        boolean noProgressSim = true;
        for(double p : progressSim)
        	if(p >= 0)
        	{
        		noProgressSim = false;
        		break;
        	}
        
        if (noProgressSim)
        {
        	barSimulation.setVisible(false);
            valueNoStopTime.setVisible(titleSimulation.isVisible());
        }
        else
        {
        	barSimulation.setVisible(titleSimulation.isVisible());
        	// A single bar shows entry 0 as a rounded percent, as the experiment bar does; the
        	// parallel bar receives the whole array.
        	if(barSimulation instanceof InfoProgress)
        	{
	        	InfoProgress bar = (InfoProgress)barSimulation;
        		int progressPercent = (int) Math.round(100*progressSim[0]);
	        	bar.setValue(progressPercent);
	            bar.setString(progressPercent + "%"); //$NON-NLS-1$
        	}
        	else
	        	((JParallelProgressBar)barSimulation).setProgress(progressSim);
            valueNoStopTime.setVisible(false);
        }
        
        valueDate.setText(modelExist ? Utilities.format(engine.date()) : "-");
    }
    
    /**
     * Subtracting the popup's preferred height from the button's y places the popup's bottom edge
     * at the button's top.
     */
    void showCustomizeMenu()
    {
        popupMenu.show(StatusBar.this, 
                buttonCustomize.getX(), 
                buttonCustomize.getY() - popupMenu.getPreferredSize().height);
    }

    @Override
	public void addNotify()
    {
		super.addNotify();
		// In MODE_APPLICATION no performance monitor is started, and removeNotify skips stop()
		// for the same mode.
		if(presentation.getMode() == Presentation.MODE_APPLICATION)
			return;
		
		start();	// lazy performance monitor creation
	}

	@Override
	public void removeNotify()
	{
		// The finally block runs super.removeNotify even when the mode check returns early or
		// stop() throws, so Swing's own teardown always happens.
		try
		{
			if(presentation.getMode() == Presentation.MODE_APPLICATION)
				return;
			
			stop();		// performance monitor destruction
		}
		finally
		{
			super.removeNotify();
		}
	}

	//CONSTRUCTOR
	StatusBar(final Presentation presentation)
    {   
		// When getOS() returns 789, the components are added to a GridBagLayout with cloned
		// constraints. Otherwise they get null constraints in the toolbar's default layout, with
		// glue and struts supplying the spacing.
		boolean customGB = Utils.getOS() != 789;
		
		if (!customGB)
			setLayout(new GridBagLayout());
		
        this.presentation = presentation;
        setFloatable(false);
        
	    // One size shared by every separator.
	    Dimension separatorSize = new Dimension(16, 22);
	    putClientProperty("JToolBar.isRollover", Boolean.TRUE);
	    setBorder(BorderFactory.createEmptyBorder(1,8,0,4));	
	    
        Icons iconsSet = presentation.icons;
        
        titleStatus = new InfoTitle(Messages.StatusBar_run_);
        valueStartCount = new InfoValue(null, Messages.StatusBar_runTooltip);
        infoIconStatus = new InfoIcon(iconsSet.Idle, Messages.StatusBar_statusTooltip);
        valueStatusText = new InfoValue(null, Messages.StatusBar_statusTooltip);
        separatorStatus = new Separator(separatorSize);
        titleTime = new InfoTitle(Messages.StatusBar_time_);
        valueTime = new InfoValue(null, Messages.StatusBar_timeTooltip);
        infoRTViolation = new InfoIcon(iconsSet.RTViolation, Messages.StatusBar_rtViolation);
        infoRTViolation.setDisabledIcon(new EmptyIcon(iconsSet.RTViolation));
        infoRTViolation.setEnabled(false);
        separatorTime = new Separator(separatorSize);
        titleStep = new InfoTitle(Messages.StatusBar_step_);
        valueStep = new InfoValue(null, Messages.StatusBar_stepTooltip);
        infoIconDiscrete = new InfoIcon(iconsSet.Discrete, Messages.StatusBar_hasDiscreteEventsTooltip);
        infoIconContinuous = new InfoIcon(iconsSet.Continuous, Messages.StatusBar_hasContinuousEquationsTooltip);
        separatorStep = new Separator(separatorSize);
        titleExperiment = new InfoTitle(Messages.StatusBar_experiment_);
        barExperiment = new InfoProgress(100, UtilitiesColor.BLUE, Messages.StatusBar_experimentTooltip);
        valueNoExperimentLimit = new InfoValue(Messages.StatusBar_experiment_noLimit, null);
        separatorExperiment = new Separator(separatorSize);
        
        // The parallel bar and plural title are chosen only for an optimization or
        // parameter-variation experiment with more than one parallel evaluator; this choice is
        // fixed at construction.
        Experiment experiment = presentation.getExperiment();
        boolean parallelSimulations = 
        	(experiment instanceof ExperimentOptimization && ((ExperimentOptimization)experiment).getParallelEvaluatorsCount() >1) ||
        	(experiment instanceof ExperimentParamVariation && ((ExperimentParamVariation)experiment).getParallelEvaluatorsCount() >1);
        titleSimulation = new InfoTitle(parallelSimulations ? Messages.StatusBar_simulations_ : Messages.StatusBar_simulation_);
        barSimulation = parallelSimulations ? new JParallelProgressBar() :
        	new InfoProgress(100, UtilitiesColor.BLUE, Messages.StatusBar_simulationTooltip);
        valueNoStopTime = new InfoValue(Messages.StatusBar_simulation_noStopTime, null);
        separatorSimulation = new Separator(separatorSize);
        titleDate = new InfoTitle(Messages.StatusBar_date_);
        valueDate = new InfoValue(null, Messages.StatusBar_dateTooltip);
        separatorDate = new Separator(separatorSize);
        
        buttonCustomize = presentation.new Button(iconsSet.Customize, "CustomizeStatusBar", Messages.StatusBar_customize); //$NON-NLS-1$
        
        separatorEps = new Separator(separatorSize);
        titleEps = new InfoTitle(Messages.StatusBar_eps);
        valueEps = new InfoValue(null, Messages.StatusBar_epsTooltip);
        separatorFps = new Separator(separatorSize);
        titleFps = new InfoTitle(Messages.StatusBar_fps);
        valueFps = new InfoValue(null, Messages.StatusBar_fpsTooltip);
        separatorMemory = new Separator(separatorSize);
        titleMemory = new InfoTitle(Messages.StatusBar_memory);
        barMemory = new InfoProgress(100, null, Messages.StatusBar_memoryTooltip);	//no color -> regular
        buttonGC = presentation.new Button(iconsSet.GC, "GC", Messages.StatusBar_gcTooltip); //$NON-NLS-1$
        separatorSeconds = new Separator(separatorSize);
        valueSeconds = new InfoValue(null, Messages.StatusBar_secondsTooltip);
        
		// Each add gets a clone taken after gridx advanced, so every component has its own column,
		// counting up from 0, in a single row.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy = 0;
		gbc.gridx = 0;
		
		add(titleStatus, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueStartCount, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(infoIconStatus, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueStatusText, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorStatus, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;

		add(titleTime, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueTime, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(infoRTViolation, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorTime, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		
		add(titleStep, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueStep, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(infoIconDiscrete, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(infoIconContinuous, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorStep, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		
		add(titleExperiment, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(barExperiment, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueNoExperimentLimit, !customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorExperiment, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		
		add(titleSimulation, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(barSimulation, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueNoStopTime, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorSimulation, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		
		add(titleDate, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueDate, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorDate, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		
		add(buttonCustomize, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		
		// The only stretching cell: weightx 1 pushes the EPS, FPS, memory and seconds groups to
		// the right edge; in the default layout, horizontal glue does the same.
		gbc.weightx = 1;
		add(customGB ? Box.createHorizontalGlue() : new JPanel(), !customGB ? gbc.clone() : null);
		gbc.gridx++;
		gbc.weightx = 0;
		
		add(separatorEps, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(titleEps, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueEps, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorFps, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(titleFps, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(valueFps, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(separatorMemory, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(titleMemory, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		add(barMemory, 			!customGB ? gbc.clone() : null);
		gbc.gridx++;
		// Insets and struts give the same gaps in both layouts: 3 px before the GC button and 5 px
		// after the seconds value.
		if (customGB)
			add(Box.createHorizontalStrut(3));
		gbc.insets = new Insets(0, 3, 0, 0);
		add(buttonGC,			!customGB ? gbc.clone() : null);
		gbc.gridx++;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(separatorSeconds, 	!customGB ? gbc.clone() : null);
		gbc.gridx++;
		gbc.insets = new Insets(0, 0, 0, 5);
		add(valueSeconds, 		!customGB ? gbc.clone() : null);
		gbc.gridx++;
		gbc.insets = new Insets(0, 0, 0, 0);
		if (customGB)
			add(Box.createHorizontalStrut(5));
        
		// Right-clicking the bar opens the popup through Swing's component popup support.
		setComponentPopupMenu(popupMenu);
		
        // After these calls, only STATUS, SIMULATION, MEMORY and SECONDS stay visible, plus the
        // customize button.
        setSectionVisible(TIME, false);
        setSectionVisible(STEP, false);
        setSectionVisible(EXPERIMENT, false);
        setSectionVisible(DATE, false);
        setSectionVisible(EPS, false);
        setSectionVisible(FPS, false);
    }
	
    /**
     * A bold, left-aligned caption with 4 px right padding; the popup treats its visibility as the
     * section's visibility.
     */
    private static class InfoTitle extends JLabel
    {
		private static final long serialVersionUID = 5732287288301324780L;

		InfoTitle(String text)
    	{
    	    setBorder(new EmptyBorder(0, 0, 0, 4));
    	    setFont( getFont().deriveFont(Font.BOLD) );
    	    setText(text);
    	    setHorizontalAlignment(SwingConstants.LEFT);
    	}
    }
    
    /**
     * A right-aligned label with 2 px padding on each side; the text starts null for fields that
     * refresh fills, or is fixed for the no-limit labels.
     */
    private class InfoValue extends JLabel
    {
		private static final long serialVersionUID = 7519619522599449976L;

        InfoValue(String text, String tooltip)
        {
    	    setBorder(new EmptyBorder(0, 2, 0, 2));
    	    setHorizontalAlignment(SwingConstants.RIGHT);
    	    setText(text);
    	    setToolTipText(tooltip);
        }
    }
    
    
    /**
     * An icon with a tooltip and 1 px padding on each side.
     */
    private static class InfoIcon extends JLabel
    {
    	private static final long serialVersionUID = -1692452128819597098L;

		InfoIcon(ImageIcon icon, String tooltip)
    	{
    	    setIcon(icon);
    	    setBorder(new EmptyBorder(0, 1, 0, 1));
    	    setToolTipText(tooltip);
    	}
    }
    
    /**
     * A bar ranging over 0..max that paints its string, with a fixed 15 px height and a width
     * between 50 and 100 px.
     */
    private static class InfoProgress extends JProgressBar
    {
    	private static final long serialVersionUID = -6580513322817927349L;

		InfoProgress(int max, Color color, String tooltip)
    	{
    		super(JProgressBar.HORIZONTAL, 0, max);
    		setMinimumSize(new Dimension(50,15));
    		setPreferredSize(new Dimension(100,15));
    		setMaximumSize(new Dimension(100,15));
    	    setStringPainted(true);
    	    setFont(com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.fontStatusBarSmall);
    	    setToolTipText(tooltip);
    	}
    }
    
	/**
	 * Runs on the timer thread. Rates divide differences by the real elapsed time: a step count
	 * going from 5,000 to 7,000 over 1,000 ms gives 2,000 events per second. The first run only
	 * records baselines, because lastMillis is still 0. A drop in the step count yields 0 rather
	 * than a negative event rate; the frame rate has no such clamp.
	 */
	private class PerformanceMonitorTask extends TimerTask
	{
        private long lastMillis = 0, lastStep, lastFrameNo;
        
		@Override
        public void run()
		{
			// get values
    		long currentMillis = System.currentTimeMillis();
			long currentStep = presentation.getExperiment().getStep();
			long currentFrameNo = presentation.getPanel().getFrameNo();
			
			// calc deltas
			if (lastMillis != 0)
			{
		        long elapsedMillis = currentMillis - lastMillis;
		        
		        eventsPerSecond = Math.max(0, 1000.0 * (currentStep - lastStep) / elapsedMillis);
		        framesPerSecond = 1000.0 * (currentFrameNo - lastFrameNo) / elapsedMillis;
			}
	        
	        // remember values
	        lastMillis = currentMillis;
	        lastStep = currentStep;
	        lastFrameNo = currentFrameNo;
	        
	        //calc memory usage
	        memUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	        memMax = Runtime.getRuntime().maxMemory();
	        
	        // Forced refresh; refresh itself moves the work onto the event dispatch thread.
	        refresh(true);
        }
	}

	/**
	 * Each check item mirrors one section; every Item registers this menu as its listener when
	 * constructed, so every toggle arrives in actionPerformed.
	 */
	private class PopupMenu extends JPopupMenu implements ActionListener
	{	
		private static final long serialVersionUID = -8062226304175127918L;
		
        private Item itemStatus = new Item(Messages.StatusBar_menuItemStatus);
        private Item itemTime = new Item(Messages.StatusBar_menuItemModelTime);
        private Item itemStep = new Item(Messages.StatusBar_menuItemModelStep);
        private Item itemExperiment = new Item(Messages.StatusBar_menuItemExperiment);
        private Item itemSimulation = new Item(Messages.StatusBar_menuItemSimulation);
        private Item itemDate = new Item(Messages.StatusBar_menuItemModelDate);
        private Item itemEps = new Item(Messages.StatusBar_menuItemEPS);
        private Item itemFps = new Item(Messages.StatusBar_menuItemFPS);
        private Item itemMemory = new Item(Messages.StatusBar_menuItemMemory);
        private Item itemSeconds = new Item(Messages.StatusBar_menuItemRealTime);
        
		PopupMenu()
		{
			Utils.ensurePopupHeavyweightAware(this);
            
            add(itemStatus);
			addSeparator();
            add(itemTime);
            add(itemStep);
            add(itemExperiment);
            add(itemSimulation);
            add(itemDate);
			addSeparator();
            add(itemEps);
            add(itemFps);
            add(itemMemory);
            add(itemSeconds);
		}
		
		/**
		 * Right before opening, each item is ticked from its section title's current visibility
		 * (valueSeconds for SECONDS), so the checks reflect changes made through setSectionVisible
		 * from any caller.
		 */
		@Override
		public void show(Component invoker, int x, int y)
		{
			itemStatus.setSelected(titleStatus.isVisible());
            itemTime.setSelected(titleTime.isVisible());
            itemStep.setSelected(titleStep.isVisible());
            itemExperiment.setSelected(titleExperiment.isVisible());
            itemSimulation.setSelected(titleSimulation.isVisible());
            itemDate.setSelected(titleDate.isVisible());
            itemEps.setSelected(titleEps.isVisible());
            itemFps.setSelected(titleFps.isVisible());
            itemMemory.setSelected(titleMemory.isVisible());
            itemSeconds.setSelected(valueSeconds.isVisible());
            
			super.show(invoker, x, y);
		}
	    
        @Override
       	public void actionPerformed(ActionEvent e)
       	{
           	// Only Item instances are registered, so the cast holds; the item's new selection
           	// state becomes the matching section's visibility.
           	final Item item = (Item) e.getSource();
           	final boolean selected = item.isSelected();
           	
           	if (item == itemStatus)
           		setSectionVisible(STATUS, selected);
           	else if (item == itemTime)
               	setSectionVisible(TIME, selected);
           	else if (item == itemStep)
               	setSectionVisible(STEP, selected);
           	else if (item == itemExperiment)
               	setSectionVisible(EXPERIMENT, selected);
           	else if (item == itemSimulation)
           		setSectionVisible(SIMULATION, selected);
           	else if (item == itemDate)
               	setSectionVisible(DATE, selected);
           	else if (item == itemEps)
               	setSectionVisible(EPS, selected);
           	else if (item == itemFps)
               	setSectionVisible(FPS, selected);
           	else if (item == itemMemory)
               	setSectionVisible(MEMORY, selected);
           	else if (item == itemSeconds)
               	setSectionVisible(SECONDS, selected);
       	}
        
        private class Item extends JCheckBoxMenuItem
        {
			private static final long serialVersionUID = 2739269860764275266L;

			Item(String name)
        	{
        		super(name);
        		addActionListener(PopupMenu.this);
        	}
        }
	}
}
