/*
 * Loads the engine's localized user-interface and error strings into public static fields, then
 * makes Swing's file chooser use some of them. When the class first loads, the static initializer
 * calls NLS.initializeMessages with the bundle base name, which fills each String field from the
 * properties key of the same name. Only after that does it apply the Swing fixes, so the
 * FileChooser fields already hold text when they are copied. Those fixes run only when
 * LanguageUtils reports that Swing lacks the current language; then the nineteen FileChooser label
 * and tooltip fields are written into UIManager. No instance is ever created, and callers just
 * read the static fields.
 */
package com.xj.anylogic.engine.internal;

import javax.swing.UIManager;

import org.eclipse.osgi.util.NLS;

/** AnyLogic engine localization strings. */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.xj.anylogic.engine.internal.messages"; //$NON-NLS-1$

	static {
		// Uses reflection to assign every public static non-final String field whose name exactly
		// matches a key. It uses the default locale at this moment: the most specific locale
		// file's value wins, and keys missing there fall back to the base file. Changing
		// Locale.getDefault later does not reload these values. A field with no key gets a
		// placeholder text that names the missing key, not null.
		NLS.initializeMessages( BUNDLE_NAME, Messages.class );
		// Must come after initializeMessages, because fixJFileChooser reads the
		// Messages.FileChooser_* fields. If the order were swapped, it would copy nulls into
		// UIManager, and a null value removes the key from UIDefaults instead of setting text.
		applySwingLocalizationFixes();
	}

	/**
	 * Gate for all Swing-specific localization adjustments; the file chooser is the only component
	 * it adjusts.
	 */
	private static void applySwingLocalizationFixes() {
		// When Swing already has its own text for the current language, it returns without
		// touching UIManager, so Swing's built-in file chooser strings are kept. The bundle values
		// then show only where the engine reads the fields directly.
		if( LanguageUtils.isLanguageSupportedBySwing() ) return;
		// Reached only when Swing has no strings for the current language; the file chooser labels
		// are then overridden with the bundle's translations.
		fixJFileChooser();
	}

	/**
	 * Copies each bundle translation into the Swing UI default whose key names the same chooser
	 * element. UIManager.put writes to the developer defaults, which take priority over the
	 * look-and-feel defaults and stay in effect if the look and feel is changed later. The map is
	 * shared by every Swing file chooser in the application, not only the engine's own ones. Each
	 * put copies the String reference held at this moment, so reassigning a FileChooser_* field
	 * later does not change what the chooser shows.
	 */
	private static void fixJFileChooser() {
		// Because NLS never leaves a matched field null, this put always stores text. If the key
		// is missing from the bundle, the chooser shows the NLS placeholder instead of Swing's own
		// wording.
		UIManager.put( "FileChooser.filesOfTypeLabelText", Messages.FileChooser_filesOfTypeLabelText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.lookInLabelText", Messages.FileChooser_lookInLabelText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.saveInLabelText", Messages.FileChooser_saveInLabelText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.upFolderToolTipText", Messages.FileChooser_upFolderToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.fileNameLabelText", Messages.FileChooser_fileNameLabelText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.homeFolderToolTipText", Messages.FileChooser_homeFolderToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.newFolderToolTipText", Messages.FileChooser_newFolderToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.listViewButtonToolTipText", Messages.FileChooser_listViewButtonToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.detailsViewButtonToolTipText", Messages.FileChooser_detailsViewButtonToolTipText ); //$NON-NLS-1$
		// The approve-button texts for save and open mode come from the bundle here. A chooser
		// that sets its own approve button text still overrides them for that instance.
		UIManager.put( "FileChooser.saveButtonText", Messages.FileChooser_saveButtonText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.openButtonText", Messages.FileChooser_openButtonText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.cancelButtonText", Messages.FileChooser_cancelButtonText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.updateButtonText", Messages.FileChooser_updateButtonText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.helpButtonText", Messages.FileChooser_helpButtonText ); //$NON-NLS-1$
		// Tooltip keys are set alongside the button captions, so each button's caption and tooltip
		// come from the same bundle and locale.
		UIManager.put( "FileChooser.saveButtonToolTipText", Messages.FileChooser_saveButtonToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.openButtonToolTipText", Messages.FileChooser_openButtonToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.cancelButtonToolTipText", Messages.FileChooser_cancelButtonToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.updateButtonToolTipText", Messages.FileChooser_updateButtonToolTipText ); //$NON-NLS-1$
		UIManager.put( "FileChooser.helpButtonToolTipText", Messages.FileChooser_helpButtonToolTipText ); //$NON-NLS-1$
	}

	/**
	 * Private so the class is never instantiated; it only holds the static fields that NLS fills.
	 */
	private Messages() {}

	/**
	 * Each field from here down is bound to the properties key spelled exactly like the field
	 * name. The fields must stay public, static and non-final: NLS skips final fields, and a final
	 * field that was never assigned would not compile. Because the fields are not compile-time
	 * constants, other classes read them at run time rather than inlining a value, which is what
	 * lets NLS fill them after compilation.
	 */
	public static String AbstractShapeGISMap_cloneNotSupported;
	public static String ActionQueue_error;
	public static String ActionQueue_incorrectBehavior;
	public static String ActiveObject_errorGetReplicatedListNotSupported;
	public static String ActiveObject_root;
	public static String ActiveObjectCollection_errorIndexOfNotSupported;
	public static String ActiveObjectCollection_errorNoAO;
	public static String ActiveObjectCollection_errorNoFirstElement;
	public static String Agent_arrivalEventName;
	/**
	 * The trailing underscore is part of the key, so the properties entry must also end in
	 * "Agent_column_". NLS does not drop or add separators when matching.
	 */
	public static String Agent_column_;
	public static String Agent_connections_;
	public static String Agent_environment_;
	public static String Agent_errorConnectionToItself;
	public static String Agent_errorGISSpaceRequired;
	public static String Agent_errorInvalidDeliveryMode;
	public static String Agent_errorInvalidDirection;
	public static String Agent_errorInvalidVelocity;
	public static String Agent_errorNoEnvironment;
	public static String Agent_errorPlacingInNonemptyCell;
	public static String Agent_errorTargetCellOutsideTheSpace;
	public static String Agent_heading_;
	public static String Agent_isMoving_;
	public static String Agent_isSet;
	public static String Agent_m_s;
	public static String Agent_moving_no;
	public static String Agent_moving_yes_To;
	public static String Agent_moving_yes_To_3D;
	public static String Agent_rotation_;
	public static String Agent_horizontalRotation_;
	public static String Agent_verticalRotation_;
	public static String Agent_row_;
	public static String Agent_velocity_;
	public static String Agent_x_;
	public static String Agent_y_;
	public static String Agent_z_;
	public static String AgentContinuous2D_errorContinuous2DEnvironmentRequired;
	public static String AgentContinuous2D_errorDistanceToNonGISAgentRequired;
	public static String AgentContinuous3D_error3DEnvRequired;
	public static String AgentContinuousGIS_errorDistanceToGISAgentRequired;
	public static String AgentDiscrete2D_errorDiscrete2DEnvironmentRequired;
	/**
	 * Matching is case-sensitive. This lower-case "anyLogic" key does not match an entry spelled
	 * "AnyLogic_dialogTitle", and such an entry would leave this field with the placeholder.
	 */
	public static String anyLogic_dialogTitle;
	public static String anyLogicRuntime_dialogTitle;
	/**
	 * Fields do not have to be grouped or sorted by prefix. NLS matches each one by its name
	 * alone, so declaring this one among unrelated names has no effect on lookup.
	 */
	public static String Panel_viewAreasSubMenu;
	public static String VariableDelay_errorInputNotSpecified;
	public static String VariableDelay_errorInvalidAO;
	public static String VariableDelay_errorInvalidDelayTime;
	public static String VariableDelay_errorInvalidType;
	public static String ViewArea_errorInvalidAlignTo;
	public static String ViewArea_errorInvalidHeight;
	public static String ViewArea_errorInvalidScaling;
	public static String ViewArea_errorInvalidWidth;
	public static String ViewArea_errorInvalidZoom;
	public static String BarChart_intervalMustContainZero;
	public static String BrowserControl_errorCouldntFindWebBrowser;
	public static String BrowserControl_errorInBrowserLaunch;
	public static String BusyPane_pleaseWait;
	public static String CAD_layersNameConflict;
	public static String CADLoader_errorInvalidFormat;
	public static String CADLoader_errorUnsupportedVersino;
	public static String Chart_cloneNotSupported;
	public static String Chart_copyAll;
	public static String Chart_copyImage;
	public static String Chart_copySelected;
	public static String Chart_dataSet;
	public static String Chart_errorInvalidLegendHeight;
	public static String Chart_errorInvalidLegendPosition;
	public static String Chart_errorInvalidLegendWidth;
	public static String Chart_errorInvalidPictureOffsetsDimensions;
	public static String Chart_errorInvalidWidthHeight;
	public static String Chart_errorPictureIsOutsideArea;
	public static String Chart_errorPictureIsOutsideChart;
	public static String Chart_errorInvalidMinMaxY;
	public static String Chart_errorInvalidScaleTypeY;
	public static String Chart_errorInvalidBarDirection;
	public static String Chart_errorInvalidMinMaxX;
	public static String Chart_errorInvalidScaleType;
	public static String Chart_errorInvalidScaleTypeX;
	public static String Chart_removeAll;
	public static String Chart_removeSelected;
	public static String Chart1D_dataItem;
	public static String Chart1D_errorDataItemsTitlesAndColorsDontMatch;
	public static String Chart1D_errorNullDataItem;
	public static String Chart2D_errorDataSetsAndTitlesDontMatch;
	public static String Chart2D_errorNullDataSet;
	public static String Chart2D_moreItemsAvailableFooter;
	public static String Chart2DPlot_errorDataSetsAndAppearancesDontMatch;
	public static String Configuration3D_errorNullBackgroundColor;
	public static String ConnectivityBase_errorObjectIsDestroyed;
	public static String CSVProperties_errorCouldntFindProperty;
	public static String CSVUtilities_errorReadChartClassConflict;
	public static String CSVUtilities_errorReadChartType;
	public static String CSVUtilities_errorReadDataItemRequired;
	public static String CSVUtilities_errorReadDataSetRequired;
	public static String CSVUtilities_errorReadEOF;
	public static String CSVUtilities_errorReadExperimentChart;
	public static String CSVUtilities_errorReadExperimentDataItem;
	public static String CSVUtilities_errorReadFieldFromLine;
	public static String CSVUtilities_errorReadHistogram2DDataInsufficient;
	public static String CSVUtilities_errorReadHistogram2DDataRequired;
	public static String CSVUtilities_errorReadHistogramDataInsufficient;
	public static String CSVUtilities_errorReadHistogramDataRequired;
	public static String CSVUtilities_errorReadNoAppearances;
	public static String CSVUtilities_errorReadNoChartItemsDescription;
	public static String CSVUtilities_errorReadNoColors;
	public static String CSVUtilities_errorReadNoTitleValue;
	public static String CSVUtilities_errorReadNumber;
	public static String CSVUtilities_errorReadOnLine;
	public static String CSVUtilities_errorReadTimePlotInsufficientData;
	public static String CSVUtilities_errorReadUnrecognizedFormat;
	public static String CSVUtilities_unrecognizedFormat;
	public static String CSVUtilities_whenParsingNumber;
	public static String CustomExperiment_invalidCreation;
	/**
	 * The double underscore belongs to the key; the properties entry needs both underscores, or
	 * the field falls back to the missing-key placeholder.
	 */
	public static String CustomDistribution__rows;
	public static String CustomDistribution_customDistribution_toString_part;
	public static String CustomDistribution_errNoObservations;
	public static String CustomDistribution_errorAtLeast2ValuesRequired;
	public static String CustomDistribution_errorDuplicateValues;
	public static String CustomDistribution_errorInvalidInterpolationType;
	public static String CustomDistribution_errorInvalidRateIntegral;
	public static String CustomDistribution_errorNegativeProbabilityRate;
	public static String CustomDistribution_errorNoRNGDuringGet;
	public static String CustomDistribution_errorNotSupportedTableFunctionInterpolationType;
	public static String CustomDistribution_errorStretchIsZero;
	public static String CustomDistribution_errorValueAndRateDontMatch;
	public static String CustomDistribution_interpolationType_;
	public static String CustomDistribution_linear;
	public static String CustomDistribution_noInterpolation;
	public static String CustomDistribution_notSet_RNG;
	public static String CustomDistribution_randomNumberGenerator_;
	public static String CustomDistribution_set_RNG;
	public static String CustomDistribution_step;
	public static String CustomDistribution_tostr__observations;
	public static String CustomDistribution_tostr_empirical;
	public static String CustomDistribution_tostr_empiricalContinuous;
	public static String CustomDistribution_tostr_empiricalDiscrete;
	public static String Database_connected;
	public static String Database_connectionURL_toStringPart;
	public static String Database_disconnected;
	public static String Database_errorClosingConnection;
	public static String Database_errorCoundntLoadDriver;
	public static String Database_errorCreatingStatement;
	public static String Database_errorDBFileNotFound;
	public static String Database_errorDBFileNotSpecified;
	public static String Database_errorEstablishingConnection;
	public static String Database_errorExecutingSQLQueryForModify;
	public static String Database_errorExecutingSQLQueryForResultSet;
	public static String Database_errorNoHost;
	public static String Database_errorNoName;
	public static String Database_errorNotSupportedInAppletMode;
	public static String Database_errorNoURL;
	/**
	 * The prefix before the first underscore carries no meaning for NLS. A Connectivity_ key
	 * declared among the Database_ keys loads the same as anywhere else in the class.
	 */
	public static String Connectivity_errorOwnerIsNull;
	public static String Database_errorRetrievingDataInGetMatrix;
	public static String Database_errorRetrievingDataInGetRow;
	public static String Database_errorRetrievingDataInGetValue;
	public static String Database_errorUnknownFileExtension;
	public static String Database_errorUnsupportedDriver;
	public static String Database_errorUnsupportedTypeInGetMatrix;
	public static String DatabaseAccessor_errorNoDatabase;
	public static String DataItem_errorInvalidValue;
	public static String DataSet_errorIndexOutOfBounds;
	public static String DataSet_errorInvalidCapacity;
	public static String DataSet_errorReadExpected2NumbersInRow;
	public static String DataSet_errorReadInvalidFirstLine;
	public static String DataSet_nMoreItemsFooter;
	public static String DataUpdater_errNoHorizAxisValueForAdd;
	public static String Dimension_errorCouldntAccessDimensionField;
	public static String Dimension_errorCouldntFindClassWithDimensions;
	public static String Dimension_errorDuplicateElements;
	public static String Dimension_errorNegativeIndexes;
	public static String Dimension_errorNoElements;
	public static String Dimension_errorSubdimensionIndexOutOfBounds;
	public static String Engine__tryUpgradingAL;
	public static String Engine_errExcelOPINotFound;
	public static String Engine_errExcelUnavailableInApplet;
	public static String Engine_error_SeeConsoleForMoreDetails_AnyLogic;
	public static String Engine_error_SeeConsoleForMoreDetails_Applet;
	public static String Engine_error_SeeConsoleForMoreDetails_Standalone;
	public static String Engine_errorAllocatingMemoryForSnapshot;
	public static String Engine_errorALSVersionIsNotCompatible;
	public static String Engine_errorDuringDiscreteEvent;
	public static String Engine_errorDuringNumericConditionChecking;
	public static String Engine_errorDuringNumericFormulas;
	public static String Engine_errorDuringNumericIntegrationStep;
	public static String Engine_errorDuringObjectDestruction;
	public static String Engine_errorDuringStopping;
	public static String Engine_errorInvalidSimultaneousEventsSelectionMode;
	public static String Engine_errorInvalidSolverDAE;
	public static String Engine_errorInvalidSolverNAE;
	public static String Engine_errorInvalidSolverODE;
	public static String Engine_errorLoadingRootFromSnapshot;
	public static String Engine_errorNotAnALS;
	public static String Engine_errorSaveRootSnapshotFromModelThread;
	public static String Engine_errorSaveRootSnapshotInRunningState;
	public static String Engine_errorSaveRootSnapshotNull;
	public static String Engine_errorSeeConsoleForMoreDetails;
	public static String Engine_header_advanced;
	public static String Engine_header_AnyLogic_;
	public static String Engine_header_demonstration;
	public static String Engine_header_developer;
	public static String Engine_header_educational;
	public static String Engine_header_universityResearcher;
	public static String Engine_header_evaluation;
	public static String Engine_header_professional;
	public static String Engine_modelExecutionCommandQueueName;
	public static String Engine_modelThreadName;
	public static String Engine_mutexModelActionQueueName;
	public static String Engine_popup_demonstration;
	public static String Engine_popup_educational;
	public static String Engine_popup_universityResearcher;
	public static String Engine_popup_evaluation;
	public static String Environment__meters;
	public static String Environment_allInRangeNetwork;
	public static String Environment_arranged;
	public static String Environment_columns_;
	public static String Environment_contains_agents;
	public static String Environment_continuous2D;
	public static String Environment_continuous3D;
	public static String Environment_continuousGIS;
	public static String Environment_disabled_steps;
	public static String Environment_discrete2D;
	public static String Environment_enabled_steps;
	public static String Environment_environment;
	public static String Environment_error_spaceTypeRequired;
	public static String Environment_errorEmptyEnvironmentRequired;
	public static String Environment_errorIllegalWayToRemoveAgents_Iterator;
	public static String Environment_errorInvalidConnectionRange;
	public static String Environment_errorInvalidConnectionsPerAgent;
	public static String Environment_errorInvalidLayoutType;
	public static String Environment_errorInvalidM;
	public static String Environment_errorInvalidNeighborLinkFraction;
	public static String Environment_errorInvalidNetworkType;
	public static String Environment_errorInvalidRowsColumns;
	public static String Environment_errorInvalidWidthHeight;
	public static String Environment_errorInvalidWidthHeightv;
	public static String Environment_errorNoFreeCell;
	public static String Environment_errorNoGISMap;
	public static String Environment_euclidean_Neighborhood;
	public static String Environment_height_;
	public static String Environment_layout_;
	public static String Environment_moore_Neighborhood;
	public static String Environment_neighborhood_;
	public static String Environment_network_;
	public static String Environment_randomLayout;
	public static String Environment_randomNetwork;
	public static String Environment_ring;
	public static String Environment_ringLatticeNetwork;
	public static String Environment_rows_;
	public static String Environment_scaleFreeNetwork;
	public static String Environment_smallWorldNetwork;
	public static String Environment_space_;
	public static String Environment_springMass;
	public static String Environment_steps_;
	public static String Environment_tickEventName;
	public static String Environment_unknownLayout;
	public static String Environment_unknownNetworkType;
	public static String Environment_unknownSpaceType;
	public static String Environment_userDefinedLayout;
	public static String Environment_userDefinedNetwork;
	public static String Environment_width_;
	public static String EnvironmentDiscrete2D_continuous_spaceType;
	/**
	 * A key may start with a word that is not a class name; any name works as long as the
	 * properties file uses the identical spelling.
	 */
	public static String error_DialogTitle;
	public static String Engine_errorCallingStepFromModelThread;
	public static String errorCheckGroup3DShape2D;
	public static String errorCheckGroup2DShape3D;
	public static String errorCheckShape3DInNonPersistentGroup;
	public static String errorCollectionIteratorDoesntSupportModifications;
	public static String Engine_errorDuringModelDestruction;
	public static String Engine_errorDuringStartup;
	public static String errorElementsAndDimensionsDontMatch;
	public static String errorEventProfilerIsPro;
	public static String errorIndexIsNotInDimension;
	public static String errorStill_activeDelayObjects;
	public static String errorStill_activeObjectsToDestroy;
	public static String errorStill_activeObjectsWithEquations;
	public static String errorStill_activePredicates;
	public static String errorStill_eventsScheduled;
	public static String EventModifyDialog_dialogTitle;
	public static String EventModifyDialog_errorInvalidTime;
	public static String EventModifyDialog_time_;
	public static String EventOriginator_inactive;
	public static String EventOriginator_negativeTimeout;
	public static String EventOriginator_scheduledIn;
	public static String EventOriginator_tryingToScheduleTheEventTwice;
	public static String EventProfiler__runningMode_title;
	public static String EventProfiler_absoluteTime_column;
	public static String EventProfiler_count_column;
	public static String EventProfiler_dialogTitle;
	public static String EventProfiler_dynamicEvent;
	public static String EventProfiler_eventCondition;
	public static String EventProfiler_eventOriginator_column;
	public static String EventProfiler_eventRate;
	public static String EventProfiler_eventTimeout;
	public static String EventProfiler_main_page;
	public static String EventProfiler_modify;
	public static String EventProfiler_monitoredConditionEventOriginators;
	public static String EventProfiler_monitoredPredicates_;
	public static String EventProfiler_numberOfMonitoredPredicates_;
	public static String EventProfiler_numberOfScheduledEvents_;
	public static String EventProfiler_remainingTime_column;
	public static String EventProfiler_scheduledEvents_;
	public static String EventProfiler_setChosen;
	public static String EventProfiler_showAbsoluteTime;
	public static String EventProfiler_statistics_page;
	public static String EventProfiler_total;
	public static String EventProfiler_transitionCondition;
	public static String EventProfiler_transitionMessage;
	public static String EventProfiler_transitionRate;
	public static String EventProfiler_transitionTimeout;
	public static String ExcelFile_errorEvaluateNotImplementedInPOI;
	public static String ExcelFile_errorFileNotRead;
	public static String ExcelFile_errorNoArray;
	public static String ExcelFile_errorNoCellName;
	public static String ExcelFile_errorNoFile;
	public static String ExcelFile_errorNotExistCellName;
	public static String ExcelFile_errorNotExistCellRowSheet;
	public static String ExcelFile_errorNotExistRow;
	public static String ExcelFile_errorNotExistSheet;
	public static String ExcelFile_errorNotExistSheetName;
	public static String ExcelFile_errorReadingFile;
	public static String ExcelFile_toString_fileNotRead;
	public static String ExcelFile_toStringFileName_;
	public static String ExcelFile_toStringSheets_;
	public static String Experiment_errorIllegalCommandId;
	public static String ExperimentOptimization_errDemoModeViolaton;
	public static String ExperimentOptimization_errorDuringOptimization;
	public static String ExperimentOptimization_errorSnapshotNotSupported;
	/**
	 * These FileChooser_* strings are not written into UIManager; only the nineteen fields used by
	 * fixJFileChooser are. Code that wants these texts must read the fields directly.
	 */
	public static String FileChooser_errorInvalidFile;
	public static String FileChooser_file;
	public static String FileChooser_itIsKnownProblem;
	public static String FileChooser_open_button;
	public static String FileChooser_open_dialogTitle;
	public static String FileChooser_save_button;
	public static String FileChooser_save_dialogTitle;
	public static String FileChooser_yourSystemFails;
	public static String Inspect_first_ItemsOfArray_autoCreatedDataSet;
	/**
	 * Keys without an underscore are valid too, since NLS needs nothing beyond a match between
	 * field name and key.
	 */
	public static String objectIsPro;
	public static String Presentable_error3DObjectInsideNonPersistentGroup;
	public static String Presentable_errorEONotFoundForPresentation;
	public static String Presentation_closeTheModelConfirmation;
	public static String Presentation_closingModelInterrupt;
	public static String Presentation_completionOfCurrentCommandPleaseWait;
	public static String Presentation_errorAdaptiveFRIsNotAvailableInDebugMode;
	public static String Schedule_day_;
	public static String Schedule_days;
	public static String Schedule_errArraysDontMatch;
	public static String Schedule_errEndBeforeStart;
	public static String Schedule_errInternalNextDateLessThanCurrent;
	public static String Schedule_errInternalNextDateLessThanCurrent_2038comment;
	public static String Schedule_errInvalidPeriod;
	public static String Schedule_errInvalidTimeUnits;
	public static String Schedule_errNegativeStart;
	public static String Schedule_errNegativeStartEnd;
	public static String Schedule_errStartEndOutOfPeriod;
	public static String Schedule_hours;
	public static String Schedule_milliseconds;
	public static String Schedule_minutes;
	public static String Schedule_off;
	public static String Schedule_on;
	public static String Schedule_seconds;
	public static String Schedule_timeUnits;
	public static String Schedule_toString1;
	public static String Schedule_toString2;
	public static String Schedule_week_;
	public static String Schedule_weeks;
	public static String SDUtilities_errorLookupLinearInterpolationRequired;
	public static String SDUtilities_errorLookupOutOfRangeRequired;
	public static String ShapeComboBox_errorWhenParsingItem;
	public static String ShapeControl_errorRangeNotSupported;
	public static String ShapeControl_errorInControl;
	public static String ShapeControl_errorInvalidValueType;
	public static String StatusBar_rtViolation;
	public static String ToolBar_eventProfiler;
	public static String ToolBar_selectViewAreaToShow;
	public static String warningFailedToSetLAF;
	public static String ExperimentCompareRuns_threadName;
	public static String ExperimentCustom_errorInvalidParentExperiment;
	public static String ExperimentCustom_errorWhileCreating;
	public static String ExperimentMultipleRuns_errDuringIteration;
	public static String ExperimentMultipleRuns_errModelPausedItself;
	public static String ExperimentOptimization_optQuestError_;
	public static String ExperimentOptimization_threadName;
	public static String ExperimentParamVariation_errorIvalidConfidenceLevel;
	public static String ExperimentParamVariation_errorIvalidErrorPercent;
	public static String ExperimentParamVariation_errorIvalidMinMaxReplications;
	public static String ExperimentParamVariation_threadName;
	public static String ExperimentSimulation_errorDuringModelCreation;
	public static String ExperimentSimulation_errorUnknownEngineState;
	public static String GISUtils_km_kilometers;
	public static String GISUtils_m_meters;
	public static String Histogram_errorDataTitlesAndAppearancesDontMatch;
	public static String Histogram_errorNullDataAdded;
	public static String Histogram2D_errorDataTitlesAndAppearancesDontMatch;
	public static String Histogram2D_errorNullDataAdded;
	public static String Histogram2DData_errorIncorrectEnvelopes;
	public static String Histogram2DData_errorMinMaxX;
	public static String Histogram2DData_errorMinMaxY;
	public static String Histogram2DData_errorNoEnvelopes;
	public static String Histogram2DData_errorReadEnvelopes;
	public static String Histogram2DData_errorReadInsufficientData;
	public static String Histogram2DData_errorReadInvalidTableHeader;
	public static String HistogramData_cdf;
	public static String HistogramData_from;
	public static String HistogramData_pdf;
	public static String HistogramData_readErrorNumbersInRow;
	public static String HistogramData_to;
	public static String HistogramSimpleData_errorInvalidMinMax;
	public static String HistogramData_errorReadInvalidNumberOfIntervals;
	public static String HistogramSimpleData_errorReadNeedFixedValuesRange;
	public static String HistogramData_errorReadUnsupportedTableHeader;
	public static String HistogramData_warningReadInsufficientDataInTheTable;
	public static String HistogramSmartData_errorReadInvalidInitialIntervalWidth;
	public static String HistogramSmartData_errorReadInvalidValuesRange;
	public static String HistogramSmartData_errorTooDistantValue;
	public static String ImageCache_errorFileIsNotAvailable;
	public static String ImageCache_errorFileIsNotAvailableOrUnsupported;
	public static String ImageCache_errorImageCannotBeLoadedOrUnsupported;
	public static String ImageCache_errorLoadingResource;
	public static String Insert_errorClosingStatement;
	public static String Insert_errorExecutingStatement;
	public static String Insert_errorNoColumnNames;
	public static String Insert_errorNoTableName;
	public static String Insert_errorPreparingStatement;
	public static String Inspect_close;
	public static String Inspect_copy;
	public static String Inspect_errorAccessNotPublic;
	public static String Inspect_errorValidationBoolean;
	public static String Inspect_errorValidationChar;
	public static String Inspect_errorValidationNumberOutOfRange;
	public static String Inspect_errorValidationNumberParsing;
	public static String Inspect_errorValidationString;
	public static String Inspect_NA_exception;
	public static String Inspect_type;
	/**
	 * Like every field here, this is written only during class initialization. Reading it from any
	 * thread after the class has loaded returns the loaded text without further synchronization,
	 * as long as no code assigns it afterwards.
	 */
	public static String internalErrors;
	public static String KeyValueTable_errorCouldntLoad;
	public static String KeyValueTable_errorNoKeyColumn;
	public static String KeyValueTable_errorNoTableName;
	public static String KeyValueTable_errorNoValueColumn;
	public static String KeyValueTable_warningDuplicateKeyMapping;
	public static String Panel_errorDuringControlsAddRemove;
	public static String Panel_errorDuringPresentationDrawing;
	public static String Panel_frameManagerThreadName;
	public static String Panel_fullScreen;
	public static String Panel_home;
	public static String Panel_levelUp;
	public static String Panel_pause;
	public static String Panel_run;
	public static String Panel_stop;
	public static String Panel_vtMode;
	public static String Panel_warning3DInAppletsUnderMacOS;
	public static String Presentation__causedBy_;
	public static String Presentation_anyLogicModelSnapshotFile_chooserOption;
	public static String Presentation_closingModelWindowPleaseWait;
	public static String Presentation_commaSeparatedValuesFile_chooserOption;
	public static String Presentation_destroyingExperimentPleaseWait;
	public static String Presentation_errorContainerMustBeNullInApplicationMode;
	public static String Presentation_errorDuringSnapshotLoading_;
	public static String Presentation_errorForminURL;
	public static String Presentation_errorInCreation;
	public static String Presentation_errorInMouseClickAction;
	public static String Presentation_errorInternalWhenLoadingSnapshot;
	public static String Presentation_errorInvalidMode;
	public static String Presentation_errorModelClass_isNotSerializable;
	public static String Presentation_errorNoContainer;
	public static String Presentation_errorNoJApplet;
	public static String Presentation_errorNullListener;
	public static String Presentation_errorOtherClass_isNotSerializable;
	public static String Presentation_errorFileWritingAccessDeniedHint;
	public static String Presentation_errorSnapshotIsIncompatible;
	public static String Presentation_errorStartingModel;
	public static String Presentation_experimentInSnapshotIsIncompatible;
	public static String Presentation_fileChooserSuggestionTimestampFormat;
	public static String Presentation_fileExistsOverwrite_;
	public static String Presentation_loadingExperimentResults;
	public static String Presentation_loadingSnapshot;
	public static String Presentation_openExperimentResults_chooserTitle;
	public static String Presentation_openSnapshot_chooserTitle;
	public static String Presentation_saveExperimentResults_chooserTitle;
	public static String Presentation_saveSnapshot_chooserTitle;
	public static String Presentation_savingExperimentResults;
	public static String Presentation_savingSnapshot;
	public static String Presentation_savingSnapshot_Done;
	public static String Presentation_savingSnapshot_MbWritten;
	public static String Presentation_snapshotVersionDiffers_Load_;
	public static String Presentation_stoppingExperimentPleaseWait;
	public static String Presentation_syserrSnapshotOperation;
	public static String Presentation_closingModelPleaseWait;
	public static String Presentation_unableToExecuteCommand;
	public static String Presentation_www_anylogic_com;
	public static String ProgressDialog_estimatedTimeLeft;
	public static String protectionError;
	public static String Query_errorDuplicateMapping;
	public static String Query_errorDuringMapping;
	public static String Query_errorDuringQueryExecution;
	public static String Query_errorMappingModeRequired;
	public static String Query_errorNoSQL;
	public static String Query_errorNoTableName;
	public static String Query_mappings;
	public static String Shape_cloneNotSupported;
	public static String Shape_unknownName;
	public static String Shape3DObject_errorInvalidAxisOrder;
	public static String Shape3DObject_fileNotFound;
	public static String Shape3DGroup_errorAddingNotPersistentShape;
	public static String Shape3DSupport_errorShapeInsideNonPersGroup;
	public static String ShapeCAD_errLayerNotFound;
	public static String ShapeCAD_errorLayerNamesColors;
	public static String ShapeControl_cloneNotSupported;
	public static String ShapeControlManager_errorInControlAction;
	public static String ShapeControlManager_errorInvalidControlType;
	public static String ShapeEmbeddedObjectPresentation_EmbeddedObjectPresentation;
	public static String ShapeGISMap_errorInLayerFileName;
	public static String ShapeGISMap_errorInvalidLayers;
	public static String ShapeGISMap_errorLayerIsAlreadyUsedInAnotherMap;
	public static String ShapeGISMap_errorLayerNotInitialized;
	public static String ShapeGISMap_errorNullLayers;
	public static String ShapeGroup_errorAddingCamera3D;
	public static String ShapeGroup_errorAddingLight3D;
	public static String ShapeLineFill_negativeLineWidth;
	public static String ShapeProgressBar_errorInvalidRange;
	public static String ShapeSlider_errorInvalidRange;
	public static String ShapeTextField_errorInvalidRange;
	public static String ShapeText_defaultText;
	public static String ShapeTopLevelPresentationGroup_errorAddingTopLevelGroup;
	public static String ShapeTopLevelPresentationGroup_errorEmbeddingPresentation;
	public static String ShapeWindow3D_3DWindow_grayPanelText;
	public static String ShapeWindow3D_errorInvalidNavigationMode;
	public static String SnapshotInputStream_errorNoEngineInSnapshot;
	public static String snapshotIsPro;
	public static String extendedExperimentsArePro;
	public static String StackChart_errorInvalidMax;
	public static String StandaloneApplication__licenseViolation;
	public static String StandaloneApplication_standaloneRunIsNotSupportedClosingNow;
	public static String standaloneRunIsNotSupported;
	public static String Statechart_activeTransitions;
	public static String Statechart_currentState_;
	/**
	 * If two entries in one properties file share a key, the properties loader keeps the value
	 * that appears last, and that value is the one this field receives.
	 */
	public static String Statechart_messagesQueue;
	public static String Statistics_count;
	public static String Statistics_deviation;
	public static String StatisticsContinuous_integral;
	public static String StatisticsContinuous_errorInvalidTimeValueSmallerThanLastUpdate;
	public static String Statistics_max;
	public static String Statistics_mean;
	public static String Statistics_meanConfidence;
	public static String Statistics_min;
	public static String StatisticsDiscrete_sum;
	public static String Chart_errorInvalidTimeWindow;
	public static String StatusBar_customize;
	public static String StatusBar_date_;
	public static String StatusBar_dateTooltip;
	public static String StatusBar_eps;
	public static String StatusBar_epsTooltip;
	public static String StatusBar_experiment_;
	public static String StatusBar_experiment_noLimit;
	public static String StatusBar_experimentTooltip;
	public static String StatusBar_fps;
	public static String StatusBar_fpsFormat;
	public static String StatusBar_fpsTooltip;
	public static String StatusBar_gcTooltip;
	public static String StatusBar_hasContinuousEquationsTooltip;
	public static String StatusBar_hasDiscreteEventsTooltip;
	public static String StatusBar_memory;
	public static String StatusBar_memoryText;
	public static String StatusBar_memoryTooltip;
	public static String StatusBar_menuItemEPS;
	public static String StatusBar_menuItemExperiment;
	public static String StatusBar_menuItemFPS;
	public static String StatusBar_menuItemMemory;
	public static String StatusBar_menuItemModelDate;
	public static String StatusBar_menuItemModelStep;
	public static String StatusBar_menuItemModelTime;
	public static String StatusBar_menuItemRealTime;
	public static String StatusBar_menuItemSimulation;
	public static String StatusBar_menuItemStatus;
	public static String StatusBar_performanceMonitorName;
	public static String StatusBar_run_;
	public static String StatusBar_runTooltip;
	public static String StatusBar_secFormat;
	public static String StatusBar_secondsTooltip;
	public static String StatusBar_simulation_;
	public static String StatusBar_simulations_;
	public static String StatusBar_simulation_noStopTime;
	public static String StatusBar_simulationTooltip;
	public static String StatusBar_statusError;
	public static String StatusBar_statusFinished;
	public static String StatusBar_statusIdle;
	public static String StatusBar_statusPaused;
	public static String StatusBar_statusPleaseWait;
	public static String StatusBar_statusRunning;
	public static String StatusBar_statusTooltip;
	public static String StatusBar_step_;
	public static String StatusBar_stepTooltip;
	public static String StatusBar_time_;
	public static String StatusBar_timeFormat;
	public static String StatusBar_timeTooltip;
	public static String TableFunction__interpolation;
	/**
	 * Like CustomDistribution__rows, this key keeps both underscores; a single-underscore entry in
	 * a translation file would be ignored for this field.
	 */
	public static String TableFunction__rows;
	public static String TableFunction_errorArgumentOutOfRange;
	public static String TableFunction_errorArgumentsAndValuesDontMatch;
	public static String TableFunction_errorDuplicateArguments;
	public static String TableFunction_errorInvalidInterpolationType;
	public static String TableFunction_errorInvalidInterpolationType_ValidTypesAre_;
	public static String TableFunction_errorInvalidApproximationOrder_;
	public static String TableFunction_errorInvalidOutOfRangeActionType_ValidTypesAre_;
	public static String TableFunction_errorNotMatchingArgumentWithoutInterpolation;
	public static String TableFunction_ifArgumentIsOutOfRange;
	public static String TableFunction_linear;
	public static String TableFunction_no_interpolation;
	public static String TableFunction_periodicallyRepeats;
	public static String TableFunction_extrapolates;
	public static String TableFunction_spline;
	public static String TableFunction_approximation;
	public static String TableFunction_step;
	public static String TableFunction_tableFunction;
	public static String TableFunction_throwsException;
	public static String TableFunction_usesCustomValue;
	public static String TableFunction_usesNearestArgValue;
	public static String TextFile_charset;
	public static String TextFile_currentLine;
	public static String TextFile_errorCannotReadInWriteMode;
	public static String TextFile_errorCannotWriteInReadMode;
	public static String TextFile_errorCouldntClose;
	public static String TextFile_errorCouldntOpen;
	public static String TextFile_errorCouldntRead;
	public static String TextFile_errorEOF;
	public static String TextFile_errorFileCannotBeAccessed;
	public static String TextFile_errorGetLineNumberRequiresREADMode;
	public static String TextFile_errorGettingCharacter;
	public static String TextFile_errorIncorrectMode;
	public static String TextFile_errorInReading;
	public static String TextFile_errorInSkip;
	public static String TextFile_errorInvalidSkipCharsN;
	public static String TextFile_errorInvalidSkipTokensN;
	public static String TextFile_errorNotSupportedInAppletMode;
	public static String TextFile_errorParsingBoolean;
	public static String TextFile_errorParsingByte;
	public static String TextFile_errorParsingDouble;
	public static String TextFile_errorParsingFloat;
	public static String TextFile_errorParsingInt;
	public static String TextFile_errorParsingLong;
	public static String TextFile_errorParsingShort;
	public static String TextFile_errorSettingUrlIsOnlySupportedInREADMode;
	public static String TextFile_errorUnknownSource;
	public static String TextFile_file;
	public static String TextFile_mode;
	public static String TextFile_read;
	public static String TextFile_textFile_toStringPart;
	public static String TextFile_url;
	public static String TextFile_write;
	public static String TextFile_writeAppend;
	public static String TextureRegistry_errorCantFindTextureFile;
	public static String TextureRegistry_errorReadingTextureFile;
	public static String thisFeatureIsPro;
	public static String TimeColorChart_errorTimeValuesCannotDecrease;
	public static String TimePlot_errorTimeValuesCannotDecrease;
	public static String TimeStackChart_dataSetsAndColorsDontMatch;
	public static String TimeStackChart_errorInvalidMaxY;
	public static String TimeStackChart_errorNegativeYValies;
	public static String TimeStackChart_errorTimeValuesCannotDecrease;
	/**
	 * An entry written as a key with nothing after the separator is still a present key. NLS
	 * assigns an empty string then, not the missing-key placeholder, so an empty value can be set
	 * on purpose from the properties file.
	 */
	public static String ToolBar__empty_;
	public static String ToolBar__fps;
	public static String ToolBar_adaptiveFrameRateTooltip;
	public static String ToolBar_adaptiveFRTooltip;
	public static String ToolBar_antiAliasingTooltip;
	public static String ToolBar_enhancedModelAnimationTooltip;
	public static String ToolBar_aoSpinnerTooltip;
	public static String ToolBar_clickToViewWarnings;
	public static String ToolBar_customizeTooltip;
	public static String ToolBar_experiment_;
	public static String ToolBar_fixedFrameRateTooltip;
	public static String ToolBar_fpsFormat;
	public static String ToolBar_frameRateTooltip;
	public static String ToolBar_framesFrequentTooltip;
	public static String ToolBar_disableShadersTooltip;
	public static String ToolBar_framesRareTooltip;
	public static String ToolBar_fullScreenTooltip;
	public static String ToolBar_homeTooltip;
	public static String ToolBar_showViewAreaTooltip;
	public static String ToolBar_levelTopTooltip;
	public static String ToolBar_levelRootTooltip;
	public static String ToolBar_levelUpTooltip;
	public static String ToolBar_logoTooltip;
	public static String ToolBar_menuItemAnimation;
	public static String ToolBar_menuItemExecution;
	public static String ToolBar_menuItemFile;
	public static String ToolBar_menuItemNavigation;
	public static String ToolBar_menuItemTimeScale;
	public static String ToolBar_menuItemView;
	public static String ToolBar_pauseTooltip;
	public static String ToolBar_refreshTooltip;
	public static String ToolBar_restoreResultsTooltip;
	public static String ToolBar_restoreSnapshotTooltip;
	public static String ToolBar_rtScaleX1Tooltip;
	public static String ToolBar_runTooltip;
	public static String ToolBar_saveResultsTooltip;
	public static String ToolBar_saveSnapshotTooltip;
	public static String ToolBar_scaleTooltip;
	public static String ToolBar_slowDownTooltip;
	public static String ToolBar_speedUpTooltip;
	public static String ToolBar_spinnerAOTooltip;
	public static String ToolBar_stepTooltip;
	public static String ToolBar_stopTooltip;
	public static String ToolBar_vtTooltip;
	public static String ToolBar_zoomInTooltip;
	public static String ToolBar_zoomOutTooltip;
	public static String ToolBar_zoomTooltip;
	/**
	 * Translations may leave out any key, and NLS then uses the base messages.properties value. A
	 * key missing from the base file as well leaves the placeholder in every locale.
	 */
	public static String Update_errorCouldntClose;
	public static String Update_errorCouldntExecute;
	public static String Update_errorCouldntPrepareStatement;
	public static String Update_errorInvalidColumnsToUpdate;
	public static String Update_errorInvalidSkipTokensN;
	public static String Update_errorNoColumnsToUpdate;
	public static String Update_errorNoTable;
	public static String Utilities__activeObjects;
	public static String Utilities__agents;
	public static String Utilities__elements;
	public static String Utilities__mapEntries;
	public static String Utilities__samples;
	public static String Utilities_aoStatisticsTooltip_Objects_;
	public static String Utilities_aoStatisticsTooltipHeader;
	public static String Utilities_baseHeadingNames;
	public static String Utilities_briefInfoOnSchedule_nextIn;
	public static String Utilities_errorCopyToClipboardInHeadlessMode;
	public static String Utilities_errorDatasetXValuesDecreaseInDifference;
	public static String Utilities_errorDifferenceRequiresLinearTableFunction;
	public static String Utilities_errorIncorrectFieldName;
	public static String Utilities_errorIncorrectTriggerFieldName;
	public static String Utilities_errorWhenCalculatingFieldValue;
	public static String Utilities_errorWhenCalculatingTriggerValue;
	public static String Utilities_errorMalformedURL;
	public static String Utilities_errorNoURL;
	public static String Utilities_errorStretchIsZero;
	public static String Utilities_errorUnreachableMinMax;
	public static String Utilities_invalidTimeUnitForDifference;
	public static String Utilities_notScheduled;
	public static String Utilities_scheduled_RemainingTime;
	public static String UtilitiesDrawing_errorCalculatingAdjustedFontSize_InHeadlessMode;
	public static String Utils_causedBy;
	public static String Utils_errorCouldntLocateFile;
	public static String Utils_errorCouldntLocateResource;
	public static String Window3D_copyCameraItem;
	public static String Window3D_switchToCameraSubMenu;
	public static String Window3D_selectCameraDialogMessage;
	public static String Window3DImpl_tooltipCameraSwitchingIsDisabled;
	public static String Window3DImpl_tooltipCopyCamera;
	public static String World3DFactory_errorNo3DJars;
	/**
	 * A properties key that has no matching field here is never assigned anywhere, so adding text
	 * to the bundle without declaring a field makes it unreachable through this class.
	 */
	public static String warning_dialogTitle;
	public static String Cancel_dialogButton;
	public static String OK_dialogButton;
	public static String Texture_errorLoadingTexture;
	public static String SecureApplication_aboutALER_menuItem;
	public static String AboutDialog_activationWizard_hyperlink;
	public static String AboutDialog_systemInfo_JRE_Version;
	public static String AboutDialog_systemInfo_JRE_Architecture;
	public static String AboutDialog_text;
	public static String AboutDialog_title;
	public static String openURL_errorTitle;
	/**
	 * The name needs no Class_ prefix; the key in messages.properties must be written exactly as
	 * "AnyLogicEngineRuntime".
	 */
	public static String AnyLogicEngineRuntime;
	public static String LicensePage_scrollDown;
	public static String LicensePage_title;
	/**
	 * Nineteen FileChooser_* fields, from this one through FileChooser_helpButtonToolTipText, are
	 * copied into UIManager during class initialization. Their bundle values become the file
	 * chooser labels in every Swing chooser whenever Swing lacks the current language.
	 */
	public static String FileChooser_filesOfTypeLabelText;
	public static String FileChooser_lookInLabelText;
	public static String FileChooser_saveInLabelText;
	public static String FileChooser_upFolderToolTipText;
	/**
	 * The file name label is one of the texts fixJFileChooser puts into UIManager. A missing key
	 * here shows the NLS placeholder beside the name field in every chooser while the fix is
	 * active.
	 */
	public static String FileChooser_fileNameLabelText;
	public static String FileChooser_homeFolderToolTipText;
	public static String FileChooser_newFolderToolTipText;
	public static String FileChooser_listViewButtonToolTipText;
	public static String FileChooser_detailsViewButtonToolTipText;
	/**
	 * Stored under FileChooser.saveButtonText, so its value is the approve caption of any chooser
	 * in save mode when the fix applies.
	 */
	public static String FileChooser_saveButtonText;
	public static String FileChooser_openButtonText;
	/**
	 * The cancel caption is shared by open and save dialogs, since fixJFileChooser sets only one
	 * cancel key, used in both modes.
	 */
	public static String FileChooser_cancelButtonText;
	public static String FileChooser_updateButtonText;
	public static String FileChooser_helpButtonText;
	/**
	 * Tooltip texts are copied under the Swing keys ending in ToolTipText; a translation that
	 * leaves them out falls back to the base file's English-or-default value, not to Swing's.
	 */
	public static String FileChooser_saveButtonToolTipText;
	public static String FileChooser_openButtonToolTipText;
	public static String FileChooser_cancelButtonToolTipText;
	public static String FileChooser_updateButtonToolTipText;
	/**
	 * The last field that fixJFileChooser reads. A new chooser key needs both a field here and a
	 * matching UIManager.put, placed after initializeMessages has run.
	 */
	public static String FileChooser_helpButtonToolTipText;
}
