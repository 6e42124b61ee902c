/*
 * Shows a connected device's logged readings (IAQ, CO2, temperature, humidity) as charts for one
 * day or one week, with arrows to step back and forth and toggles to switch between the two spans.
 * The first read starts one second after the view is set up. Later taps go through
 * checkAlreadyRead, which either filters the cached list or calls setUpList to read the device log
 * again. setUpList merges the read-out into the shared list and hands it to setUpChartsWithDate,
 * which filters it to the period and rebuilds the charts. refreshText reads piDeviceSmartLight,
 * which setUpList assigns, so a read must start before the label and arrows are refreshed.
 */
package com.pelmerio.airgood.Logging;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.Content.Listener.OnBackPressedListener;
import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.CustomDate;
import com.pelmerio.airgood.Util.Dialog.DialogPleaseWait;
import com.pelmerio.airgood.Util.Dialog.ErrorDialog;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import java.util.ArrayList;
import java.util.List;

import static com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE.ACTION_STATE_OK;
import static com.pelmerio.pironexdeviceapi.PiDeviceSmartLight.PiDeviceSmartLightBoard.AirGood2;

public class LoggingHistoryFragment extends Fragment implements OnBackPressedListener {

    /**
     * Root view inflated in onCreateView; every lookup in the click handlers and the chart code
     * goes through it.
     */
    private View v;
    private TrafficLight trafficLight;
    /**
     * Fixed when the fragment is constructed and never advanced; every "now" comparison, range
     * offset and plus-arrow limit uses this instant.
     */
    private CustomDate currentTime = new CustomDate();
    /**
     * Starts as the same instance as currentTime and is replaced, not changed, by the arrow
     * handlers; it marks the day or week being shown.
     */
    private CustomDate compareDate = currentTime;
    private SELECTOR_MODE selector_mode;
    /**
     * While true, onBackPressed makes two activity back presses instead of one;
     * gotoConnectFragment clears it and onViewCreated sets it again.
     */
    private boolean onBackSkipConnectFragment = true;

    /**
     * Assigned from trafficLight in setUpList; refreshText reads its operation time, so it is null
     * until the first read starts.
     */
    private PiDeviceSmartLight piDeviceSmartLight;

    /**
     * Cache of readings from all reads so far, with the latest read-out in front; checkAlreadyRead
     * filters it instead of re-reading when it covers the period.
     */
    ArrayList<TrafficLightData> list = new ArrayList<>();

    public LoggingHistoryFragment(){}

    /**
     * The only place trafficLight gets set. onResume and onStop dereference it, so the fragment
     * must be built here rather than through the empty constructor.
     */
    public static LoggingHistoryFragment getNewInstance(TrafficLight trafficLight){
        LoggingHistoryFragment fragment = new LoggingHistoryFragment();
        fragment.setData(trafficLight);

        return fragment;
    }

    private void setData(TrafficLight trafficLight) {
        this.trafficLight = trafficLight;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_logging_history, container, false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the display on while the history is shown; onDestroy clears the flag again.
        if (getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();

        DialogPleaseWait dialogPleaseWait = new DialogPleaseWait(getContext());
        dialogPleaseWait.show();

        ErrorDialog errorDialog = new ErrorDialog(getContext(), "Error", "Please try again");

        onBackSkipConnectFragment = true;

        // The first read runs one second later on the main thread, for the day compareDate lies
        // in, because initView set day mode. The wait dialog is dismissed in both cases, and
        // refreshText runs only on success.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                setUpList(compareDate, (state, msg) -> {
                    if (state == ACTION_STATE_OK) {
                        refreshText();
                        dialogPleaseWait.dismiss();
                    } else {
                        errorDialog.show();
                        dialogPleaseWait.dismiss();
                    }
                }, null), 1000);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A lost link sends the user back instead of reading history from a disconnected device.
        if (!trafficLight.getPiDeviceSmartLight().isConnected()) {
            gotoConnectFragment();
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Ends discovery, device logging and the link whenever the screen leaves the foreground;
        // onResume checks the connection again on return.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        DeviceManager.getInstance().stopLoggingForTrafficLight();
        trafficLight.getPiDeviceSmartLight().disconnect();

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // With the flag set, two activity back presses are made, popping two steps; after
        // gotoConnectFragment only one is made.
        if(onBackSkipConnectFragment) {
            getActivity().onBackPressed();
        }
        getActivity().onBackPressed();
    }

    public void gotoConnectFragment() {
        // Posted 100 ms later on the main thread. Clearing the flag first means a later
        // onBackPressed here makes a single back press.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            onBackSkipConnectFragment = false;
            getActivity().onBackPressed();
        }, 100);
    }

    private void initView(){

        ErrorDialog errorDialog = new ErrorDialog(getContext(), "Error", "Please try again");


        // Day is the starting span; the toggle handlers act only when switching to the other span.
        selector_mode = SELECTOR_MODE.day;

        v.findViewById(R.id.day).setOnClickListener(view -> {

            // Tapping the span already active does nothing. While loading, the other toggle is
            // disabled so the two handlers do not overlap.
            if(selector_mode.equals(SELECTOR_MODE.week)) {

                DialogPleaseWait dialogPleaseWait = new DialogPleaseWait(getContext());
                dialogPleaseWait.show();

                v.findViewById(R.id.week).setClickable(false);

                v.findViewById(R.id.day).setBackgroundColor(getResources().getColor(R.color.blue));
                v.findViewById(R.id.week).setBackgroundColor(getResources().getColor(R.color.colorLightGray));

                ((TextView)v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.colorPrimary));
                ((TextView)v.findViewById(R.id.week)).setTextColor(getResources().getColor(R.color.colorCustomBlack));

                selector_mode = SELECTOR_MODE.day;
                refreshText();

                // UI changes from the result are posted with runOnUiThread, and the week toggle is
                // re-enabled whether the load succeeded or not.
                checkAlreadyRead(compareDate, (value, msg) -> {
                    if(value == ACTION_STATE_OK) {
                        getActivity().runOnUiThread(() -> {

                            v.findViewById(R.id.week).setClickable(true);

                            dialogPleaseWait.dismiss();
                        });
                    }
                    else {
                        getActivity().runOnUiThread(() -> {

                            errorDialog.show();

                            v.findViewById(R.id.week).setClickable(true);

                            dialogPleaseWait.dismiss();
                        });
                    }
                });
            }
        });

        v.findViewById(R.id.week).setOnClickListener(view -> {

            // Mirrors the day handler with the roles swapped. compareDate is kept, so the week
            // shown is the one containing the day being viewed.
            if(selector_mode.equals(SELECTOR_MODE.day)) {

                DialogPleaseWait dialogPleaseWait = new DialogPleaseWait(getContext());
                dialogPleaseWait.show();

                v.findViewById(R.id.day).setClickable(false);

                v.findViewById(R.id.day).setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                v.findViewById(R.id.week).setBackgroundColor(getResources().getColor(R.color.blue));

                ((TextView)v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.colorCustomBlack));
                ((TextView)v.findViewById(R.id.week)).setTextColor(getResources().getColor(R.color.colorPrimary));

                selector_mode = SELECTOR_MODE.week;
                refreshText();

                checkAlreadyRead(compareDate, (value, msg) -> {
                    if(value == ACTION_STATE_OK){
                        getActivity().runOnUiThread(() -> {

                            v.findViewById(R.id.day).setClickable(true);

                            dialogPleaseWait.dismiss();
                        });
                    }
                    else {
                        getActivity().runOnUiThread(() -> {

                            errorDialog.show();

                            v.findViewById(R.id.day).setClickable(true);

                            dialogPleaseWait.dismiss();
                        });
                    }
                });
            }
        });

        // Both arrows stay disabled until 500 ms after the load ends, success or failure, so taps
        // during a load are ignored.
        v.findViewById(R.id.minus).setOnClickListener(view -> {

            v.findViewById(R.id.minus).setClickable(false);
            v.findViewById(R.id.plus).setClickable(false);

            // Steps one day or one week back; refreshText then decides whether stepping further is
            // offered.
            if(selector_mode.equals(SELECTOR_MODE.day)) {
                compareDate = compareDate.pullDayOff();
            }
            else {
                compareDate = compareDate.pullWeekOff();
            }

            DialogPleaseWait dialogPleaseWait = new DialogPleaseWait(getContext());
            refreshText();
            dialogPleaseWait.show();

            checkAlreadyRead(compareDate, (resultState, msg) -> {
                if(resultState == ACTION_STATE_OK) {
                    getActivity().runOnUiThread(() -> {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            v.findViewById(R.id.minus).setClickable(true);
                            v.findViewById(R.id.plus).setClickable(true);
                        }, 500);
                        dialogPleaseWait.dismiss();
                    });
                }
                else {
                    getActivity().runOnUiThread(() -> {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            v.findViewById(R.id.minus).setClickable(true);
                            v.findViewById(R.id.plus).setClickable(true);
                        }, 500);

                        errorDialog.show();

                        dialogPleaseWait.dismiss();
                    });
                }
            });
        });

        v.findViewById(R.id.plus).setOnClickListener(view -> {

            v.findViewById(R.id.minus).setClickable(false);
            v.findViewById(R.id.plus).setClickable(false);

            if(selector_mode.equals(SELECTOR_MODE.day)) {
                // Day steps are not clamped here; refreshText hides plus once compareDate is no
                // longer before currentTime.
                compareDate = compareDate.addDay();
            }
            else {
                // A week step that would land at or past now lands on currentTime instead. E.g.
                // viewing last Wednesday with now on Monday, Wednesday plus seven days is past
                // now, so compareDate becomes currentTime.
                if(compareDate.addWeek().getTime() < currentTime.getTime())
                    compareDate = compareDate.addWeek();
                else
                    compareDate = currentTime;
            }

            DialogPleaseWait dialogPleaseWait = new DialogPleaseWait(getContext());
            refreshText();
            dialogPleaseWait.show();

            checkAlreadyRead(compareDate, (resultState, msg) -> {
                if(resultState == ACTION_STATE_OK) {
                    getActivity().runOnUiThread(() -> {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            v.findViewById(R.id.minus).setClickable(true);
                            v.findViewById(R.id.plus).setClickable(true);
                        }, 500);
                        dialogPleaseWait.dismiss();
                    });
                }
                else {
                    getActivity().runOnUiThread(() -> {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            v.findViewById(R.id.minus).setClickable(true);
                            v.findViewById(R.id.plus).setClickable(true);
                        }, 500);

                        errorDialog.show();

                        dialogPleaseWait.dismiss();
                    });
                }
            });

        });
    }

    /**
     * Reads the device log for the span of dateToCompare and merges it into list. date, when
     * given, is a day start the read must reach back to; null uses the span's own offset.
     */
    private void setUpList(CustomDate dateToCompare, ActionResultCallback actionResultCallback, Long date){
         long offset, newest;
         int number;

         // Both values are seconds back from currentTime. E.g. at 15:00 with yesterday selected,
         // newest is 39 h = 140400 and offset about 15 h = 54000.
         if(selector_mode.equals(SELECTOR_MODE.day)) {
             newest = (currentTime.getTime() - dateToCompare.getStartOfDay().getTime()) / 1000;
             // For today the end of day is still ahead, so offset takes currentTime in epoch
             // seconds instead of a negative distance.
             if(dateToCompare.getEndOfDay().getTime() > currentTime.getTime()){
                 offset = currentTime.getTime()/1000;
             }
             else {
                 offset = (currentTime.getTime() - dateToCompare.getEndOfDay().getTime()) / 1000;
             }
         }
         else {
             // For the current week the end lies ahead, so offset comes out negative here.
             newest = (currentTime.getTime() - dateToCompare.getStartOfWeek().getTime()) / 1000;
             offset = (currentTime.getTime() - dateToCompare.getEndOfWeek().getTime()) / 1000;
         }

         if(date != null) {
            // 100 is added to the seconds since date. E.g. a date two days and 15 h back gives 100
            // + 226800 = 226900.
            number = 100 + (int)((currentTime.getTime() - date) / 1000);
         }
         else {
            number = (int)offset;
         }

         // Assigned on every call; refreshText depends on this reference.
         piDeviceSmartLight = (PiDeviceSmartLight) trafficLight.getPiDeviceSmartLight();

         // clear previous histories before the new read-out
         piDeviceSmartLight.getDeviceSmartLightHistories().clear();

         piDeviceSmartLight.readLogStatus((resultState, msg) -> {

             // A screen left meanwhile shows nothing; a failed read is passed on to the caller.
             if(getActivity() == null)
                 return;
             if(resultState != ACTION_STATE_OK) {
                 if (actionResultCallback != null)
                     actionResultCallback.onActionDone(resultState, msg);
                 return;
             }

                 ArrayList<TrafficLightData> tempList = new ArrayList<>();


             // The histories were cleared before the read, so this loop converts only this
             // read-out. Pressure is set to 0 for every entry.
             for(int i = 0; i < piDeviceSmartLight.getDeviceSmartLightHistories().size(); i++){

                 TrafficLightData trafficLightData = new TrafficLightData(false);
                 PiDeviceSmartLight.PiDeviceSmartLightHistory history = piDeviceSmartLight.getDeviceSmartLightHistories().get(i);
                 trafficLightData.setTemp(history.getTemperature());
                 trafficLightData.setIaq(history.getIaq());
                 trafficLightData.setHum(history.getHumidity());
                 trafficLightData.setCo2(history.getCo2());
                 trafficLightData.setTimestamp(history.getTs());
                 trafficLightData.setPress(0);

                 tempList.add(trafficLightData);
             }

             // New entries go in front of the cached ones. The read-out holds every entry from the
             // period's start on, so only older cached entries are kept; later periods can be
             // served from memory.
             for (TrafficLightData cached : list)
                 if (cached.getTimestamp() < currentTime.getTime() - newest * 1000L)
                     tempList.add(cached);
             list = tempList;

             // Filtering and drawing happen inside the read callback, so the caller's callback is
             // reached on success only through setUpChartsWithDate.
             setUpChartsWithDate(dateToCompare, actionResultCallback);

         }, (int)newest, number);
    }
    /**
     * Keeps entries whose timestamps lie between the start and end of the day or week of
     * dateToCompare, bounds included. It draws them and then reports success. A null date means
     * the span around the current moment.
     */
    private void setUpChartsWithDate(CustomDate dateToCompare, ActionResultCallback actionResultCallback){

        if(dateToCompare == null)
            dateToCompare = new CustomDate();

        List<TrafficLightData> tempList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            if(selector_mode.equals(SELECTOR_MODE.day)) {
                if (dateToCompare.getStartOfDay().getTime() <= list.get(i).getTimestamp() && list.get(i).getTimestamp() <= dateToCompare.getEndOfDay().getTime())
                    tempList.add(list.get(i));
            }
            else {
                if (dateToCompare.getStartOfWeek().getTime() <= list.get(i).getTimestamp() && list.get(i).getTimestamp() <= dateToCompare.getEndOfWeek().getTime())
                    tempList.add(list.get(i));
            }
        }
        // Charts are rebuilt even when no entry matches, which gives them an empty list.
        setUpCharts(tempList);

        // Reported after setUpCharts returns; when this runs off the main thread the chart
        // building may still be pending.
        if (actionResultCallback != null)
            actionResultCallback.onActionDone(ACTION_STATE_OK, "");

    }

    /**
     * Updates the period label and shows or hides the arrows. currentTime minus
     * getOperationTimeDiff seconds is the lower limit, and minus is offered only while the
     * previous span still reaches past it.
     */
    private void refreshText() {
        getActivity().runOnUiThread(() -> {
            if(selector_mode.equals(SELECTOR_MODE.day)){

                ((TextView)v.findViewById(R.id.time_range)).setText(CustomDate.getShortDate(compareDate));

                // compareDate starts equal to currentTime, so plus stays hidden until the user has
                // stepped back.
                if(compareDate.getTime() < currentTime.getTime())
                    v.findViewById(R.id.plus).setVisibility(View.VISIBLE);
                else
                    v.findViewById(R.id.plus).setVisibility(View.GONE);
                // Both compareDate and the end of the previous day must lie after the limit. E.g.
                // at 15:00 with a limit 50 h back: from yesterday minus shows, since the day
                // before ends 39 h back; from two days back it hides, since the day before that
                // ends 63 h back.
                if(compareDate.getTime() > (currentTime.getTime()-(piDeviceSmartLight.getOperationTimeDiff()*1000L)) && compareDate.pullDayOff().getEndOfDay().getTime() > (currentTime.getTime()-(piDeviceSmartLight.getOperationTimeDiff()*1000L)))
                    v.findViewById(R.id.minus).setVisibility(View.VISIBLE);
                else
                    v.findViewById(R.id.minus).setVisibility(View.GONE);
            }
            else {

                ((TextView)v.findViewById(R.id.time_range)).setText(CustomDate.getCalendarWeek(getContext(), compareDate));

                // Plus needs the next week to have started already, so the current week is the
                // last one offered.
                if(compareDate.getTime() < currentTime.getTime() && compareDate.addWeek().getStartOfWeek().getTime() < currentTime.getTime())
                    v.findViewById(R.id.plus).setVisibility(View.VISIBLE);
                else
                    v.findViewById(R.id.plus).setVisibility(View.GONE);
                // Same limit as in day mode, compared with the start of the previous week.
                if(compareDate.getTime() > (currentTime.getTime()-(piDeviceSmartLight.getOperationTimeDiff()*1000L)) && compareDate.pullWeekOff().getStartOfWeek().getTime() > (currentTime.getTime()-(piDeviceSmartLight.getOperationTimeDiff()*1000L)))
                    v.findViewById(R.id.minus).setVisibility(View.VISIBLE);
                else
                    v.findViewById(R.id.minus).setVisibility(View.GONE);

            }
        });
    }

    /**
     * Chooses between filtering the cache and a new device read for the span of dateToCompare; the
     * callback is passed on to whichever runs.
     */
    private void checkAlreadyRead(CustomDate dateToCompare, ActionResultCallback actionResultCallback){
        // Upper bound for the earliest-entry search in the week branch; the day branch does not
        // use it.
        long earliest = dateToCompare.getEndOfWeek().getTime();

        if(selector_mode.equals(SELECTOR_MODE.day)) {
            boolean checkIsNewer = false;

            for (int i = 0; i < list.size(); i++) {
                // The loop stops at the first entry that lies at or before the day's start,
                // meaning the cache reaches back past that day, or that lies inside the day. A
                // cache with no such entry, an empty one included, triggers a read.
                if ((dateToCompare.getStartOfDay().getTime() >= list.get(i).getTimestamp() && !checkIsNewer)
                        || (dateToCompare.getStartOfDay().getTime() <= list.get(i).getTimestamp()
                            && list.get(i).getTimestamp() <= dateToCompare.getEndOfDay().getTime())) {
                    checkIsNewer = true;
                }
                if (checkIsNewer)
                    break;
            }

            if(checkIsNewer)
                setUpChartsWithDate(dateToCompare, actionResultCallback);
            else
                setUpList( dateToCompare, actionResultCallback, null);
        }
        else {
            System.out.println(list.size());
            boolean checkIsNewer = false;

            for (int i = 0; i < list.size(); i++) {
                // Same test for the week, but an entry only counts if it also falls on the same
                // calendar day as currentTime.
                if ((dateToCompare.getStartOfWeek().getTime() >= list.get(i).getTimestamp() && !checkIsNewer)
                        || (dateToCompare.getStartOfWeek().getTime() <= list.get(i).getTimestamp()
                        && list.get(i).getTimestamp() <= dateToCompare.getEndOfWeek().getTime())) {


                        // Compared by day start, so any time on the current date matches.
                        if(new CustomDate(list.get(i).getTimestamp()).getStartOfDay().getTime() == new CustomDate(currentTime.getTime()).getStartOfDay().getTime()){
                            checkIsNewer= true;
                        }
                }
                if (checkIsNewer)
                    break;
            }
            // When the test fails, the code below looks for partial coverage instead of always
            // rereading the whole week.
            if(checkIsNewer) {
                setUpChartsWithDate(dateToCompare, actionResultCallback);
            }
            else {
                // The earliest entry from the start of the week up to the end of dateToCompare's
                // day is tracked in earliest, stopping at the first entry newer than that minimum. A
                // match rereads starting from that entry's day start.
                boolean checkAlreadyRead = false;
                for(int i = 0; i < list.size(); i++){
                    if(dateToCompare.getStartOfWeek().getTime() <= list.get(i).getTimestamp() && list.get(i).getTimestamp() <= dateToCompare.getEndOfDay().getTime()) {

                        if(earliest >= list.get(i).getTimestamp()) {
                            earliest = list.get(i).getTimestamp();
                        }
                        if(list.get(i).getTimestamp() > earliest)
                            break;
                        checkAlreadyRead = true;
                    }

                }

                // With a match, setUpList adds 100 to the seconds from that day start to now. E.g.
                // earliest Tuesday 10:00 and now Thursday 15:00: Tuesday 00:00 is 226800 s back,
                // giving 226900.
                if(checkAlreadyRead)
                    setUpList( dateToCompare, actionResultCallback, new CustomDate(earliest).getStartOfDay().getTime());
                else
                    setUpList( dateToCompare, actionResultCallback, null);
            }
        }
    }


    /**
     * Replaces every chart in chart_content with fresh ones built from the same filtered list;
     * does nothing when no activity or context is attached.
     */
    private void setUpCharts(List<TrafficLightData> list){


        if(getContext() != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                LinearLayout parent = v.findViewById(R.id.chart_content);
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());

                parent.removeAllViews();

                CustomAirChart customAirChart = (CustomAirChart) layoutInflater.inflate(R.layout.chart_air, null);
                customAirChart.setUpChart(list);
                parent.addView(customAirChart);

                // The CO2 chart is added only for the AirGood2 board; other boards get the air,
                // temperature and humidity charts.
                if(trafficLight.getBoardType() == AirGood2) {
                    CustomCo2Chart customCo2Chart = (CustomCo2Chart) layoutInflater.inflate(R.layout.chart_co2, null);
                    customCo2Chart.setUpChart(list);
                    parent.addView(customCo2Chart);
                }

                CustomTempChart customTempChart = (CustomTempChart) layoutInflater.inflate(R.layout.chart_temp, null);
                customTempChart.setUpChart(list);
                parent.addView(customTempChart);

                CustomHumChart customHumChart = (CustomHumChart) layoutInflater.inflate(R.layout.chart_hum, null);
                customHumChart.setUpChart(list);
                parent.addView(customHumChart);
            });
        }
    }

    /**
     * The span the arrows step by and that the range filters use.
     */
    private enum SELECTOR_MODE {
        day, week
    }


}
