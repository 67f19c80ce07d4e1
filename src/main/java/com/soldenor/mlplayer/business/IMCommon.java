/*
 * Groups the listener interfaces and integer result codes shared by the native-backed business
 * classes. The listeners receive progress, completion, login, image and rating events as plain
 * ints. TResult names the codes that these results are compared with.
 */
package com.soldenor.mlplayer.business;

public class IMCommon {
    public interface IMLoginListener {
        public void OnSMSCode(int nCode);
        public void OnLogin(int nResult, int nCode);
    }

    /**
     * The list and item classes call OnUpdateDataProgress with arg1 of a what-1 message and
     * OnUpdateDataFinish with arg1 of a what-2 message. In both cases that arg1 is the result
     * argument of their static callback.
     */
    public interface IMUpdateDataListener {
        public void OnUpdateDataProgress(int nProgress);
        public void OnUpdateDataFinish(int nResult);
    }

    public interface IMSimpleResultListener {
        public void OnRequestFinish(int nResult);
    }

    public interface IMGetImageListener {
        public void OnFinish(int nResult, int nKey);
    }

    /**
     * TBrowserItem calls OnRating with its callback's result as nResult and the callback's last
     * argument as nKey.
     */
    public interface IMRatingListener {
        public void OnRating(int nResult, int nKey);
    }

    /**
     * Declared as an inner, non-static class, but its members are static final ints, so they are
     * read as IMCommon.TResult.ESuccess without any instance. ESuccess is 0, 100 is ESuccessCache,
     * and the other codes listed are 1 to 8 or negative.
     */
    public class TResult {
        public static final int EUnknownError                       =         -1;
        public static final int ESuccess                            =          0;
        public static final int ENetDisconnect                      =          1;
        public static final int ENetTimeout                         =          2;
        public static final int ENotSupportFormat                   =          5;
        public static final int EProtocolFormatError                =          7;
        public static final int ENotSupportOffline                  =          8;
        public static final int EKicked                             =         -4;
        public static final int ECer                                =         -6;
        public static final int ECannotShowAnswer                   =         -38;

        public static final int EVersionError                       =         -3;
        public static final int EAlreadyDone                        =         -7;
        public static final int ENoBingdingPhone                    =         -28;
        public static final int EBeCancel                           =         -32;
        public static final int ENotBelong                          =         -33;
        public static final int EOutNum                             =         -34;


        public static final int EJoinGroupError                     =         -20;
        public static final int ECreateGroupError                   =         -21;
        public static final int EGetGroupListError                  =         -22;
        public static final int EGetGroupInfoError                  =         -23;
        public static final int EApplyGroupError                    =         -24;
        public static final int EGroupInexistence                   =         -26;

        /**
         * In CMTrainAuditProcessList, CMTrainSignInList and CMUnDone, a finish result equal to
         * this value updates the copied items but produces no OnUpdateDataFinish call.
         */
        public static final int ESuccessCache                       =          100;
        public static final int ETimeNotStart                       =          -30;
        public static final int ETimeEnd                            =          -31;

        public static final int ESMSPHONENULL                       =         -35;
        public static final int ESameData                           =         -36;

        public static final int ESMSSERVIC                          =         -18;
        public static final int ESmscode						    =		   -5;
        public static final int ENothing						    =		   4;
        public static final int EPartialContent						= 		   3;

        public static final int EUnknownFormat						=		   6;
        public static final int ENoPowerCourse						=		   -17;

        public static final int EParams								=		   -8;

        public static final int EBound								=		   -16;

        public static final int EIsGone								=		   -15;
        public static final int EDuplicaterating					=		   -14;

        public static final int EUserdisabled						=		   -13;

        public static final int EUserusing							=		   -12;
        public static final int EUserOrPassError					=		   -10;
    }
}
