/*
 * Holds a flat set of static boolean flags that other code reads to turn features on or off. Most
 * are plain public static fields, so any code may reassign them while the program runs; the few
 * declared final keep their value from class initialization on. Several flags take their start
 * value from another flag or from defaultTrue and defaultFalse. Those initializers run once, in
 * declaration order, when the class is first initialized, so a derived flag copies its source at
 * that moment and does not follow later changes to it.
 */
package utils.switches;

// Switches are used for big new features or changes that need to be selectively turned on or off as code is developed/tested
// Existing legacy features should NOT be switches.

public class Switches
{

// **********
// Start of  "features in progress" section

   // default values referenced by the switches below

     public static  boolean   defaultTrue = true ;
     /**
      * defaultTrue and defaultFalse are not final, so reassigning either after class
      * initialization leaves every flag already copied from it unchanged.
      */
     public static  boolean   defaultFalse = false ;

   
   // SH_1468: kodi nodelite debugging

      public static  boolean       SH_1468_debugging = false ;

      /**
       * These SH_1468 flags start from literal values, so editing one changes no other flag at
       * initialization, except where a later initializer reads it.
       */
      public static  boolean       SH_1468_sslToTcpSocketTimeout
              = true ;

      public static  boolean       SH_1468_nlUseQuietManager

              = true ;


      public static  boolean       SH_1468_nlQuietManagerDownOnQuiet
              = true ;


      public static  boolean       SH_1468_nlQuietManagerDieOnQuiet
              = true ;

      public static  boolean       SH_1468_nlQuietManagerDisableOnSwitch
             = true ;


      public static  boolean       SH_1468_nlQuietManagerDetectClearBug
              = false ;


      public static  boolean       SH_1468_updateUdpFwdRuleFromIncomingPacket = false ;


      public static  boolean       SH_1468_nlCloseShellNlOnSwitchFail = true ;


      /**
       * The trailing "|| true" makes this true at initialization whatever
       * SH_1468_nlQuietManagerDieOnQuiet holds. The qualified name reads a field declared above,
       * which already holds true by then.
       */
      public static  boolean       SH_1468_liveTestsQuitAfterNlErrorTimeout
              = Switches.SH_1468_nlQuietManagerDieOnQuiet || true ;


      public static  boolean       SH_1468_clearHttpBuffersOnTimeouts = true ;


      public static  boolean       SH_1468_beepOnHttpShutdown = false ;


      /**
       * Copies SH_1468_clearHttpBuffersOnTimeouts (true) once at initialization, so turning that
       * flag off later leaves this one true. The source must stay declared above, because a
       * simple-name forward reference in a field initializer does not compile.
       */
      public static  boolean       SH_1468_fullDuplexSpaceWaitTimeout =  SH_1468_clearHttpBuffersOnTimeouts ;


      /**
       * Makes the same one-time copy as the space-wait flag above, so the two start equal but can
       * differ once either is reassigned.
       */
      public static  boolean       SH_1468_fullDuplexPacketWaitTimeout =  SH_1468_clearHttpBuffersOnTimeouts ;


      public static  boolean       SH_1468_clearOldNlStatsOnTransportSwitch = true ;


      public static  boolean       SH_1468_suppressTemporaryShellNlFailurePrintouts = true ;


      public static  boolean       SH_1468_quietManagerNotKillAlreadyDead = true ;


      public static  boolean       SH_1468_bufferMoreInNode = true ;

   // SH_1446: alternate machine ID support - being used also for server uptime monitoring uptime batching

      public static  boolean   SH_1446                          = false ;
      public static  boolean   SH_1446_debugging                = false ;
      /**
       * Both flags start from SH_1446, which is false, so they also start false. Setting SH_1446
       * to true at runtime does not turn them on.
       */
      public static  boolean   SH_1446_sendBatchedHostnameUptime = SH_1446 ;
      public static  boolean   SH_1446_showUptimeInUI           = SH_1446 ;

   // SH_1501: training mode debugging

      public static  boolean   SH_1501 = true;
      /**
       * "SH_1501 && false" is false whatever SH_1501 holds, so these four debugging flags start
       * false and only a runtime assignment turns one on.
       */
      public static  boolean   SH_1501_debugging                 = SH_1501 && false ;
      public static  boolean   SH_1501_debuggingTechSizes        = SH_1501 && false ;
      public static  boolean   SH_1501_debuggingSubscriptionSources = SH_1501 && false ;
      public static  boolean   SH_1501_debuggingServerUdpSocketTraces = SH_1501 && false ;

      /**
       * Copies SH_1501 (true) at initialization, so it starts true.
       */
      public static  boolean   SH_1501_thumbnailThreadUnique = SH_1501 ;

   // new technician actions
	 public static  boolean   TECH_NOTIFY_ACTION   = defaultFalse && false;

     /**
      * "defaultFalse && false" is false even if defaultFalse were true, so the start value rests
      * on the literal alone. The same holds for the other "&& false" initializers below.
      */
     public static  boolean   TECH_RUN_TOOL_ACTION   = defaultFalse && false;

 // SH_1509: XP RDP support

     public static  boolean   SH_1509_XP_RDP_SUPPORT   = true ;

 // SH_1531: alert ID duplicates

 public static  boolean   SH_1531_ALERT_ID_DUPLICATES_FIX    = true ;
 

 // SH_1543: change tracking

 public static  boolean   SH_1543_autoTracking                  = false ;
 public static  boolean   SH_1543_changeTrackingDebugging       = false ;


 // SH_1549: NL advanced proxy server selection

 public static final   boolean   SH_1549                           = true ;


 // SH_1550: auxiliary archives

 public static  boolean   JW_auxArchives = false ;
 public static  boolean   JW_auxArchives_nativeUtilsInApp = false ;   // aux archive method for native utils files
 public static  boolean   JW_includeArmInCrossPlatform = false ;
 public static  boolean   SH_1550_auxArchives_elevAndSessionInApp = true ;  // aux archive method for elev and session



 public static  boolean   SH_1564_atomicRenamerNoCopyToExisting = true ;
 public static  boolean   SH_1563_singlePaneTuneDialog = true ;
 public static  boolean   SH_1562_resetSessionTimerOnFirstConnectOnly = false ;

 // arm64 builds

 
	 public static  boolean   JW_arm64 = false ;
	 public static  boolean   JW_ARMBUILDS = false ;
	 
 public static  boolean   SH_1547_jwGuNotUseSevenzip =  true ;


public static  boolean   SH_1555_nlBefAdjustUp100           = false ;
public static  boolean   SH_1555_nlBefLongerAdjustPeriods   = false ;
public static  boolean   SH_1555_performanceMeasurementsPeriodically  = true ;
public static  boolean   SH_1555_performanceMeasurementsOnInput  = true ;

public static  boolean   SH_1559_centralClock  = true ;
public static  boolean   SH_1559_centralClockStdout  = true ;
 

public static  boolean   SH_1566_prioritiseTransportHttpOverSsl  = false ;
public static  boolean   SH_1566_disableSslTransport  = true ;
public static  boolean   SH_1566_showLocalStarsOnly  = false ;

// native java launcher in app / jre archives

public static final  boolean   JW_include_native_java_launcher_in_app_archive = false ;
/**
 * A final field with a literal initializer is a compile-time constant, which Java inlines into the
 * classes that read it, so changing it takes effect only after those classes are recompiled.
 */
public static final  boolean   JW_include_native_java_launcher_in_jre_archive = true ;

// setMachineAvailable in machineregistry

public static final  boolean   SH_1570_allow_machineregistry_setMachineAvailable = false ;


// Winpty support

public static final  boolean   WINPTY_SUPPORT =  defaultFalse ;  

 public static  boolean   SH_XXXX_useJreCheckShim  = true ;

 public static  boolean   SH_1567_useCleanPropertiesForRaLaunch  = true ;

 public static  boolean   SH_1568_noPreloadActivityRestartSessions  = true ;

 public static  boolean   SH_1569_sgConfigureUpdateUrlFromServiceLauncher  = true ;

 public static  boolean   SH_expose_as_a_service_dev_code  = false ;


 public static  boolean   SH_1575_bigScreensAsap =  defaultFalse && false ;

 public static  boolean   SH_Lets_Encrypt_Support =  defaultFalse ;

 public static  boolean   SH_TuneDialogSaysMax =  defaultFalse && false ;

 /**
  * "defaultTrue && true" reduces to defaultTrue, so this starts true.
  */
 public static  boolean   SH_1577_noScreenServerMinSleep =  defaultTrue && true ;


public static  boolean   SH_internalProxyServerStateTracking =  defaultFalse ;

/**
 * These flags take defaultTrue or defaultFalse at initialization and keep that value until
 * something assigns them directly.
 */
public static  boolean   SH_1582_blockingByteInputStreamHashMapCleanup =  defaultTrue ;
public static  boolean   SH_1582_blockingByteInputStreamHashMapCleanupDebugging =  defaultFalse ;
public static  boolean   SH_1582_trimNlResendsList =  defaultTrue ;

public static  boolean   SH_1582_useWebTransactorInsteadOfNodeTransactor =  defaultFalse ;
public static  boolean   SH_1582_nodeEndpointsTimeOutAfterNlErrorDefault =  defaultFalse ;
public static  boolean   SH_1582_nodeConversationsTimeOutAfterNlErrorDefault =  defaultFalse ;


 public static  boolean   SH_XXXX_tellServerIfUpdateOnSgSession = true ;
 public static  boolean   SH_XXXX_noPreloadIfUpdateOnSgSession = true ;


 public static  boolean   SH_XXXX_limitedTcpFlushing  =  defaultFalse ;
 public static  boolean   SH_XXXX_sslToTcpLimitedFlushing  =  defaultFalse ;
 public static  boolean   SH_XXXX_sslToTcpBufferedReads = defaultFalse ;
 public static  boolean   SH_XXXX_sslToTcpSmallMarker =  defaultFalse ;

 
 /**
  * All five flags are set independently; none reads another, so turning one on leaves the rest at
  * their defaults.
  */
 public static  boolean   SH_1595_useSelectorsInWds   = defaultFalse ;
 public static  boolean   SH_1595_nlUseChannelServerSockets   = defaultFalse ;
 public static  boolean   SH_1595_nlUseChannelServerSocketsNioShim   = defaultFalse ;
 public static  boolean   SH_1595_nolimitTccMapPool   = defaultFalse ;
 public static  boolean   SH_1595_largeTccMapPool   = defaultTrue ;


 public static  boolean   SH_1637_bcutilBadRecoveryKey   = defaultTrue ;
 
 public static  boolean   SH_deleteLaunchPropFileAfterRead   = defaultTrue ;
 public static  boolean   SH_encryptLaunchPropFile   = defaultTrue ;
 public static  boolean   SH_guNoEncryptLaunchProps   = defaultTrue ;
	         
}
