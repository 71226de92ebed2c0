/*
 * Drives the watch screen: a connect button, a WatchView that shows and turns pages, and page
 * syncing between that view, the bound service from BaseFragment and the watch. A page turn in the
 * view becomes an LCD update packet sent through the service, and the service is also told the new
 * page. Page changes and connection changes reported by BaseFragment are applied to the views on
 * the UI thread. The connect button first asks the system to enable Bluetooth, asks the host
 * activity to pair when no watch is paired, and otherwise connects or disconnects according to the
 * service's state. The host activity must implement both handler interfaces.
 */
package com.dravolor.mwm.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravolor.core.Watch;
import com.dravolor.mwm.BaseFragment;
import com.dravolor.mwm.R;
import com.dravolor.mwm.view.WatchView;
import com.dravolor.mwm.view.WatchViewFlipper;
import com.dravolor.protocol.Packet;
import com.dravolor.protocol.PacketBuilder;
import com.dravolor.util.WatchUtils;

import static com.dravolor.util.LogUtils.LOGD;
import static com.dravolor.util.LogUtils.LOGE;
import static com.dravolor.util.LogUtils.LOGI;
import static com.dravolor.util.LogUtils.LOGV;
import static com.dravolor.util.LogUtils.LOGW;
import static com.dravolor.util.LogUtils.makeLogTag;

public class WatchFragment extends BaseFragment implements WatchViewFlipper.OnPageTurnListener {
    private static String TAG = makeLogTag(WatchFragment.class);

    /**
     * Called by toggleConnectionState when the service is bound but WatchUtils finds no paired
     * watch.
     */
    public interface WatchPairingRequestHandler {
        public void onWatchPairingRequest();
    }

    /**
     * Called right after each connect request made by toggleConnectionState.
     */
    public interface UpdateUserRegistrationWithMetaCloudHandler {
        public void onUpdateUserRegistrationRequest();
    }

    private WatchPairingRequestHandler mPairingRequestHandler;
    private UpdateUserRegistrationWithMetaCloudHandler mUpdateUserRegistrationWithMetaCloudHandler;

    /**
     * Set in onCreateView and nulled in onDestroyView, so runnables posted to the UI thread check
     * it before touching views.
     */
    private WatchView mWatchScreenView;

    /**
     * Request code for the enable Bluetooth dialog, matched in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 256;

    /**
     * Static, so the value is shared by every instance and outlives view and fragment recreation;
     * onCreateView uses it to restore the view's page.
     */
    private static int mCurrentPage = 0;

    @Override
    public void onPageTurn(int page) {
        LOGD(TAG, "onPageTurn(" + page + ")");

        // With no bound service the turn is dropped and mCurrentPage keeps its old value.
        if (mIsMWServiceBound) {
            Packet buttonPacket = PacketBuilder.buildUpdateLcdDisplay(0, page, true);
            // Notify the watch to switch to that page
            mCurrentPage = page;
            // mCurrentPage was already updated above, so a failed RPC still leaves the local page
            // changed.
            try {
                mMWService.sendPacket(buttonPacket);
                // Update selected page in the service
                mMWService.setCurrentPage(page);
            } catch (RemoteException e) {
                LOGE(TAG, "Failed to send packet: " + e);
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener mConnectButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getDefaultAdapter returns null on a device without Bluetooth, and then the click
            // does nothing.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled() == false) {
                    // The result of the system dialog arrives in onActivityResult.
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
                } else {
                    toggleConnectionState();
                }
            }
        }
    };

    @Override
    protected void onConnectionStateChanged(Watch watch) {
        LOGV(TAG, "onConnectionStateChanged(" + watch + ")");
        updateUi(watch.getConnectionState());
    }

    @Override
    protected void onWatchPageChanged(final int curPage) {
        LOGV(TAG, "onWatchPageChanged(" + curPage + ")");
        try {
            // The service callback can arrive while the fragment is detached; the update is then
            // dropped.
            if (WatchFragment.this.getActivity() != null) {
                LOGI(TAG, "Activity: " + getActivity() + " with onWatchPageChanged(" + curPage + ")");

                // Views may only be touched on the UI thread, so the change is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When onPageTurn already stored this page, the view is not updated again.
                        if (mCurrentPage != curPage) {
                            mCurrentPage = curPage;
                            if (mWatchScreenView != null) {
                                mWatchScreenView.setCurrentPage(mCurrentPage);
                            }
                        }
                    }
                });
            } else {
                LOGI(TAG, "onWatchPageChanged(" + curPage + "): MainAcitivity is not existed...");
            }
        } catch (Exception e) {
            LOGE(TAG, "Unknown error cause updating page number failed.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LOGV(TAG, "onAttach()");

        try {
            // Both casts must succeed; an activity lacking either interface fails here with a
            // ClassCastException.
            mPairingRequestHandler = (WatchPairingRequestHandler) activity;
            mUpdateUserRegistrationWithMetaCloudHandler = (UpdateUserRegistrationWithMetaCloudHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + WatchPairingRequestHandler.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGI(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // A cancelled dialog leaves the connection untouched.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            toggleConnectionState();
        }
    }

    private void toggleConnectionState() {
        // Checks run in order: service bound, watch paired, then the service's current state.
        if (mIsMWServiceBound == false) {
            LOGW(TAG, "Service is not bound");
        } else if (WatchUtils.hasPairedWatch(getActivity()) == false) {
            LOGI(TAG, "No paired watch found.");
            mPairingRequestHandler.onWatchPairingRequest();
        } else {
            try {
                // States 1, 2 and 4 lead to disconnect; states 3 and 6 lead to connect plus a
                // registration update; any other value is only logged.
                int state = mMWService.getConnectionState();

                switch (state) {
                    case 1:
                    case 2:
                    case 4:
                        mMWService.disconnect();
                        break;
                    case 3:
                        // fall through
                    case 6:
                        mMWService.connect();
                        // update user registration status here!
                        mUpdateUserRegistrationWithMetaCloudHandler.onUpdateUserRegistrationRequest();
                        break;
                    default:
                        LOGD(TAG, "Skip state: " + state);
                }
            } catch (RemoteException e) {
                LOGE(TAG, "RPC failed: " + e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGV(TAG, "onCreateView()" + savedInstanceState);

        // Not attached here; the fragment manager adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.watch_screen, container, false);
        ImageButton connectButton = (ImageButton) rootView.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(mConnectButtonOnClickListener);

        mWatchScreenView = (WatchView) rootView.findViewById(R.id.watch_screen_view);
        mWatchScreenView.setOnPageTurnListener(this);
        mWatchScreenView.setCurrentPage(mCurrentPage);
        // Paired with contentObservationStop in onDestroyView.
        mWatchScreenView.contentObservationStart();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWatchScreenView.contentObservationStop();
        // Nulling the reference makes UI-thread runnables posted after this point skip their view
        // updates.
        mWatchScreenView = null;
        LOGV(TAG, "onDestroyView()");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LOGV(TAG, "onSaveInstanceState(" + savedInstanceState + ")");
        savedInstanceState.putInt("currentPage", mCurrentPage);
    }

    /**
     * Sets the view's connected flag only for state 2 and picks the button label: 2 shows the
     * disconnect text, 1 connecting, 4 disconnecting, 3 and 6 connect. Other states leave the
     * label as it was.
     */
    private void updateUi(final int state) {
        if (WatchFragment.this.getActivity() != null) {
            LOGI(TAG, "Activity: " + getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWatchScreenView != null) {
                        // getView is non-null here, since mWatchScreenView is only set while the
                        // fragment's view exists.
                        TextView label = (TextView) WatchFragment.this.getView().findViewById(R.id.connect_button_label);

                        // Update currentPage
                        mWatchScreenView.setCurrentPage(mCurrentPage);
                        mWatchScreenView.setConnected(state == 2);

                        switch (state) {
                            case 2:
                                label.setText(R.string.connect_button_disconnect);
                                break;
                            case 1:
                                label.setText(R.string.connect_button_connecting);
                                break;
                            case 4:
                                label.setText(R.string.connect_button_disconnecting);
                                break;
                            case 3:
                                // fall through
                            case 6:
                                label.setText(R.string.connect_button_connect);
                                break;
                        }
                    }
                }
            });
        } else {
            LOGI(TAG, "updateUi(" + state + "): MainAcitivity is not existed...");
        }
    }


    @Override
    protected void onMmwServiceConnected() {
        super.onMmwServiceConnected();

        try {
            // Reads the page and state back from the service on binding, so the screen matches the
            // service even after the fragment was recreated.
            mCurrentPage = mMWService.getCurrentPage();
            updateUi(mMWService.getConnectionState());
        } catch (RemoteException e) {
            LOGE(TAG, "Failed to update UI: " + e);
        }
    }

    @Override
    protected void onMwmServiceDisconnected() {
    }
}
