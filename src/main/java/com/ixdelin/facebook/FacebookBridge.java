/*
 * Connects Lua game code to a Facebook wrapper reached through IxdeLinActivity.getFacebook(). Lua
 * first registers function handles through the six setters. It then calls the request methods, and
 * each one queues its Facebook call on the UI thread. Results come back through the
 * package-private callLua* methods. Each of these waits on runOnResumed and then hops to the GL
 * thread, where it invokes the matching stored handle with a single string. The six static handle
 * fields are the shared state between registration, delivery and releaseMethods. Each handle is
 * read only when the GL task runs, so it must be registered by then.
 */
package com.ixdelin.facebook;

import android.util.Log;

import com.ixdelin.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IxdeLinActivity;

public class FacebookBridge {

    public static final String TAG = "FacebookBridge";
    /**
     * Each of these six fields holds a Lua function handle obtained through Cocos2dxLuaJavaBridge,
     * with -1 meaning none is held. The setters write them, the callLua* tasks read them on the GL
     * thread, and releaseMethods clears them.
     */
    private static int loginResultCallback = -1;
    private static int inviteFriendResultCallback = -1;
    private static int sendInviteResultCallback = -1;
    private static int shareFeedResultCallback = -1;
    private static int sharePhotoResultCallback = -1;
    private static int getRequestIdCallback = -1;

    /**
     * Replaces the stored login handle: any handle already held is released through the bridge
     * before the new one is kept, so each field owns at most one handle at a time. The five
     * setters below repeat this pattern for their own fields.
     */
    public static void setLoginCallback(int callback) {
        Log.d(TAG, "setLoginCallback" + callback);
        if (loginResultCallback != -1) {
            Log.d(TAG, "release lua function" + loginResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginResultCallback);
            loginResultCallback = -1;
        }
        loginResultCallback = callback;
    }

    /**
     * Stores the handle used by callLuaInviteFriendsInfo, releasing the previous one first.
     */
    public static void setInviteFriendCallback(int callback) {
        Log.d(TAG, "setInviteFriendCallback" + callback);
        if (inviteFriendResultCallback != -1) {
            Log.d(TAG, "release lua function" + inviteFriendResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(inviteFriendResultCallback);
            inviteFriendResultCallback = -1;
        }

        inviteFriendResultCallback = callback;
    }

    /**
     * Stores the handle used by callLuaInviteResult, releasing the previous one first.
     */
    public static void setSendInviteCallback(int callback) {
        Log.d(TAG, "setSendInviteCallback" + callback);
        if (sendInviteResultCallback != -1) {
            Log.d(TAG, "release lua function" + sendInviteResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(sendInviteResultCallback);
            sendInviteResultCallback = -1;
        }

        sendInviteResultCallback = callback;
    }

    /**
     * Stores the handle used by callLuaShareFeed, releasing the previous one first.
     */
    public static void setShareFeedCallback(int callback) {
        Log.d(TAG, "setShareFeedCallback" + callback);
        if (shareFeedResultCallback != -1) {
            Log.d(TAG, "release lua function" + shareFeedResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(shareFeedResultCallback);
            shareFeedResultCallback = -1;
        }

        shareFeedResultCallback = callback;
    }

    /**
     * Stores the handle used by callLuaSharePhoto, releasing the previous one first.
     */
    public static void setSharePhotoCallback(int callback) {
        Log.d(TAG, "setSharePhotoCallback" + callback);
        if (sharePhotoResultCallback != -1) {
            Log.d(TAG, "release lua function" + sharePhotoResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(sharePhotoResultCallback);
            sharePhotoResultCallback = -1;
        }

        sharePhotoResultCallback = callback;
    }

    /**
     * Stores the handle used by callLuaGetRequestId, releasing the previous one first.
     */
    public static void setGetRequestIdCallback(int callback) {
        Log.d(TAG, "setGetRequestIdCallback" + callback);
        if (getRequestIdCallback != -1) {
            Log.d(TAG, "release lua function" + getRequestIdCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getRequestIdCallback);
            getRequestIdCallback = -1;
        }

        getRequestIdCallback = callback;
    }

    /**
     * resetLoginCount runs at once on the caller's thread, while fbLogin is only queued through
     * runOnUiThreadDelay with 50. The count is therefore always reset before this login attempt
     * starts.
     */
    public static void loginFacebook() {
        IxdeLinActivity.getFacebook().resetLoginCount();
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loginFacebook login");
                IxdeLinActivity.getFacebook().fbLogin();
            }
        }, 50);
    }

    /**
     * Queues fbLogout the same way as login; no handle in this class is tied to a logout result.
     */
    public static void logoutFacebook() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "logoutFacebook logout");
                IxdeLinActivity.getFacebook().fbLogout();
            }
        }, 50);
    }

    /**
     * limit stays a string and is forwarded unchanged to getFriends when the task runs.
     */
    public static void getInviteFriends(final String limit) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "getInviteFriends friends");
                // If getFacebook() returns null by the time the task runs, the request is skipped
                // and nothing is sent back to Lua from here.
                if (IxdeLinActivity.getFacebook() != null) {
                    IxdeLinActivity.getFacebook().getFriends(limit);
                }
            }
        }, 50);
    }

    /**
     * Queues showGameRequestDialog; nothing from Lua is passed to it.
     */
    public static void sendInviteFriends() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "getInviteFriends data");
                IxdeLinActivity.getFacebook().showGameRequestDialog();
            }
        }, 50);
    }

    /**
     * link and fromPhoto are captured by the task and forwarded unchanged to showShareDialog on
     * the UI thread.
     */
    public static void shareFeed(final String link, final boolean fromPhoto) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getFacebook().showShareDialog(link, fromPhoto);
            }
        }, 50);
    }

    /**
     * The image is downloaded from photoUrl inside sharePhoto, not here.
     */
    public static void sharePhoto(final String photoUrl) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                // photoUrl is handed over on the UI thread after the same 50 delay used by the
                // other requests.
                IxdeLinActivity.getFacebook().sharePhoto(photoUrl);
            }
        }, 50);
    }

    /**
     * Queues getRequestId with no argument; the wrapper decides what is fetched.
     */
    public static void getRequestId() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getFacebook().getRequestId();
            }
        }, 50);
    }

    /**
     * requestId is forwarded unchanged; no Lua handle in this class is tied to the deletion.
     */
    public static void deleteRequestId(final String requestId) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getFacebook().deleteRequestId(requestId);
            }
        }, 50);
    }

    /**
     * Sends the login result (the user info JSON or a failure word) to the Lua function set by
     * setLoginCallback.
     * The Lua call runs only on the GL thread, after runOnResumed has accepted the task.
     */
    static void callLuaLogin(final String result, final boolean delay) {
        // With delay true, the result is dropped entirely when getContext() returns null. With
        // delay false, no such check is made before runOnResumed.
        if (delay) {
            if (IxdeLinActivity.getContext() != null) {
                // The GL task is queued only from inside the runOnResumed task, so the 50 delay is
                // counted from that point rather than from this call.
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "delay, call lua function loginResultCallback");
                                // loginResultCallback is read when this task runs, not when
                                // callLuaLogin was called. A setLoginCallback call in between
                                // sends the result to the new handle instead.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginResultCallback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {
            // Same two hops without a delay: runOnGLThread replaces runOnGLThreadDelay.
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function loginResultCallback");
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginResultCallback, result);

                        }
                    });
                }
            });
        }
    }

    /**
     * Works like callLuaLogin for the friend list: the same delay branch, the same context check
     * and the same two hops, delivering to inviteFriendResultCallback.
     */
    static void callLuaInviteFriendsInfo(final String result, boolean delay) {
        // Logs the id of the thread that handed in the result, before the work is moved to the GL
        // thread.
        Log.d(TAG, "callLuaInviteFriends" + Thread.currentThread().getId());
        if (delay) {
            if (IxdeLinActivity.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "delay, call lua function inviteFriendResultCallback" +
                                        inviteFriendResultCallback +
                                        " " + result);
                                // The handle is read at run time, so the most recent
                                // setInviteFriendCallback wins.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(inviteFriendResultCallback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function inviteFriendResultCallback" +
                                    inviteFriendResultCallback +
                                    " " + result);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(inviteFriendResultCallback, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Works like callLuaLogin for the game request dialog result, delivering to
     * sendInviteResultCallback.
     */
    static void callLuaInviteResult(final String result, boolean delay) {
        Log.d(TAG, "callLuaInvite");
        if (delay) {
            if (IxdeLinActivity.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "delay, call lua function sendInviteResultCallback" + sendInviteResultCallback + " " + result);
                                // The handle is read at run time, after both queued hops.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sendInviteResultCallback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function sendInviteResultCallback" + sendInviteResultCallback + " " + result);

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sendInviteResultCallback, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Works like callLuaLogin for the share dialog result, delivering to shareFeedResultCallback.
     */
    static void callLuaShareFeed(final String result, boolean delay) {
        Log.d(TAG, "callLuaShareFeed" + Thread.currentThread().getId());
        if (delay) {
            if (IxdeLinActivity.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "delay, call lua function shareFeedResultCallback" + shareFeedResultCallback + " " + result);
                                // The handle is read at run time, after both queued hops.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shareFeedResultCallback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {

            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function shareFeedResultCallback" + shareFeedResultCallback + " " + result);

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shareFeedResultCallback, result);
                        }
                    });
                }
            });

        }
    }

    /**
     * Works like callLuaLogin for the photo share result, delivering to sharePhotoResultCallback.
     */
    static void callLuaSharePhoto(final String result, boolean delay) {
        Log.d(TAG, "callLuaSharePhoto" + Thread.currentThread().getId());
        if (delay) {
            if (IxdeLinActivity.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "delay, call lua function sharePhotoResultCallback" + sharePhotoResultCallback + " " + result);
                                // The handle is read at run time, after both queued hops.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sharePhotoResultCallback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {

            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function sharePhotoResultCallback" + sharePhotoResultCallback + " " + result);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sharePhotoResultCallback, result);
                        }
                    });
                }
            });

        }
    }

    /**
     * Works like callLuaLogin for the request id result, delivering to getRequestIdCallback.
     */
    static void callLuaGetRequestId(final String result, boolean delay) {
        Log.d(TAG, "callLuaGetRequestId" + Thread.currentThread().getId());
        if (delay) {
            if (IxdeLinActivity.getContext() != null) {
                Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "delay, call lua function getRequestIdCallback" + getRequestIdCallback + " " + result);
                                // The handle is read at run time, after both queued hops.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(getRequestIdCallback, result);
                            }
                        }, 50);
                    }
                });
            }
        } else {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "call lua function getRequestIdCallback" + getRequestIdCallback + " " + result);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(getRequestIdCallback, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears all six handles in one GL-thread task, the same thread on which the callLua* tasks
     * read them.
     */
    static void releaseMethods() {

        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Only the login handle is tested. When it is -1, none of the six handles is
                // released or reset, even if some of the others are set.
                if (loginResultCallback != -1) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(loginResultCallback);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(inviteFriendResultCallback);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sendInviteResultCallback);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(shareFeedResultCallback);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sharePhotoResultCallback);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(getRequestIdCallback);

                    // Each field is reset after release, so a later setter sees -1 and does not
                    // release the same handle again.
                    loginResultCallback = -1;
                    inviteFriendResultCallback = -1;
                    sendInviteResultCallback = -1;
                    shareFeedResultCallback = -1;
                    sharePhotoResultCallback = -1;
                    getRequestIdCallback = -1;
                }
            }
        });
    }
}
