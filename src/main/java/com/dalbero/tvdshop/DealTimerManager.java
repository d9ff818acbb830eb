/*
 * Shows live deal countdowns in registered timer views and refreshes them every 500 ms from one
 * Handler on the thread that called start. addDeal registers a view laid out as separate day,
 * hour, minute and second panels, while addDealNew registers one that shows a compact string in
 * the seconds text view. Both store a holder in viewMap under the view and replace any earlier
 * entry. Each tick takes the deal's seconds until end minus whole seconds since sinceTime, so all
 * deals share one reference time. stopAndCleanUp cancels ticks and empties the map, and the next
 * start begins a fresh clock.
 */
package com.dalbero.tvdshop;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalbero.tvdshop.data.DealOfTheWeek;

import java.util.HashMap;
import java.util.Map;

public class DealTimerManager {
	/**
	 * Keyed by the timer view itself, so rebinding a recycled view replaces its deal instead of
	 * adding a second countdown.
	 */
	private Map<View, DealTimerView> viewMap;
	private Object viewMapLock = new Object();
	private Handler handler;
	private long sinceTime;
	private boolean requestStop;
	/**
	 * Set when any deal reaches zero; only addDealNew clears it, so it covers all registered deals
	 * together.
	 */
	private boolean timeOut;
	/**
	 * Switches the compact text to bullet separators.
	 */
	private boolean addBull;
	
	/**
	 * Panel fields stay null for views registered through addDealNew, and updateHolder picks its
	 * display mode by whether dayPanel is null.
	 */
	private class DealTimerView {
		public DealOfTheWeek deal;
		public TextView dayTextView;
		public TextView hourTextView;
		public TextView minuteTextView;
		public TextView secondTextView;
		public ViewGroup dayPanel;
		public ViewGroup hourPanel;
		public ViewGroup minutePanel;
	}
	
	public DealTimerManager() {
		this.viewMap = new HashMap<View, DealTimerView>();
	}
	
	/**
	 * Returns false and registers nothing when deal is null.
	 */
	public boolean addDeal(View timerView, DealOfTheWeek deal) {
		boolean ret = false;
		if (deal != null) {
			ret = true;
			if (viewMap.containsKey(timerView)) {
				viewMap.remove(timerView);
			}
			
			DealTimerView viewHolder = new DealTimerView();
			viewHolder.dayPanel = timerView.findViewById(R.id.deal_day_panel);
			viewHolder.hourPanel = timerView.findViewById(R.id.deal_hour_panel);
			viewHolder.minutePanel = timerView.findViewById(R.id.deal_minute_panel);
			viewHolder.dayTextView = timerView.findViewById(R.id.deal_days);
			viewHolder.hourTextView = timerView.findViewById(R.id.deal_hours);
			viewHolder.minuteTextView = timerView.findViewById(R.id.deal_minutes);
			viewHolder.secondTextView = timerView.findViewById(R.id.deal_seconds);
			viewHolder.deal = deal;
			// A recycled view may have had panels hidden by an earlier deal.
			viewHolder.dayPanel.setVisibility(View.VISIBLE);
			viewHolder.hourPanel.setVisibility(View.VISIBLE);
			viewHolder.minutePanel.setVisibility(View.VISIBLE);
			
			final View timerPanel = timerView.findViewById(R.id.timer_panel);
			final View timerBackground = timerView.findViewById(R.id.timer_background);
			View dealBought = timerView.findViewById(R.id.deal_bought);
			dealBought.setVisibility(View.GONE);
			
			timerBackground.setBackgroundColor(0xFF0791D3);
			timerBackground.setAlpha(0.7f);
			// Measured height is zero until the panel has been laid out; the listener below
			// corrects it.
			timerBackground.getLayoutParams().height = timerPanel.getMeasuredHeight();
			
			ViewTreeObserver observer = timerPanel.getViewTreeObserver();
			
			// keep the background sized to the timer panel after each layout pass
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					timerBackground.setBackgroundColor(0xFF0791D3);
					timerBackground.setAlpha(0.7f);
					timerBackground.getLayoutParams().height = timerPanel.getMeasuredHeight();
				}
			});
			
			synchronized(viewMapLock) {
				viewMap.put(timerView, viewHolder);
			}
		}
		return ret;
	}
	
	/**
	 * Also clears timeOut before registering.
	 */
	public void addDealNew(View timerView, DealOfTheWeek deal) {
		timeOut = false;
		if (deal != null) {
			if (viewMap.containsKey(timerView)) {
				viewMap.remove(timerView);
			}
			
			DealTimerView viewHolder = new DealTimerView();
			viewHolder.dayTextView = timerView.findViewById(R.id.deal_days);
			viewHolder.hourTextView = timerView.findViewById(R.id.deal_hours);
			viewHolder.minuteTextView = timerView.findViewById(R.id.deal_minutes);
			viewHolder.secondTextView = timerView.findViewById(R.id.deal_seconds);
			// These stay hidden because compact mode writes the whole time into secondTextView.
			viewHolder.dayTextView.setVisibility(View.GONE);
			viewHolder.hourTextView.setVisibility(View.GONE);
			viewHolder.minuteTextView.setVisibility(View.GONE);
			viewHolder.deal = deal;
			
			synchronized (viewMapLock) {
				viewMap.put(timerView, viewHolder);
			}
		}
	}
	
	/**
	 * Only the first call, or the first after stopAndCleanUp, creates the handler and sets
	 * sinceTime; other calls just clear requestStop. Zero means start now. Any other value must come from System.nanoTime, since
	 * elapsed time is measured against it.
	 */
	public void start(long sinceTime) {
		requestStop = false;
		if (handler == null) {
			if (sinceTime == 0) {
				this.sinceTime = System.nanoTime();
			}
			else {
				this.sinceTime = sinceTime;
			}
			
			// Bound to the calling thread's looper; every tick runs there.
			handler = new Handler();
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					if (!requestStop) {
						synchronized (viewMapLock) {
							for(Map.Entry<View, DealTimerView> entry : viewMap.entrySet()) {
								updateHolder(entry.getValue());
							}
						}
						
						// Reposts only while requestStop is false; a start after stopAndCleanUp
						// posts a new one.
						handler.postDelayed(this, 500);
					}
				}
			};
			
			// The first tick runs without delay.
			handler.post(runnable);
		}
	}

	public void stopAndCleanUp() {
		requestStop = true;
		if (handler != null) {
			// Null removes every pending callback; dropping the handler lets the next start build
			// a new one and reset sinceTime.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		synchronized (viewMapLock) {
			viewMap.clear();
		}
	}
	
	private void updateHolder(DealTimerView holder) {
		if (holder.deal != null) {
			DealOfTheWeek deal = holder.deal;
			if (deal != null) {
				long currentTime = System.nanoTime();
				// Counts whole seconds since sinceTime, so 2.7 s elapsed counts as 2.
				long elapseSecond = (currentTime - sinceTime) / 1000000000;
				long secondsLeft = deal.getSecondUntilEnd() - (elapseSecond);
				
				// Splits by day, hour and minute; 90061 seconds gives 1 day, 1 hour, 1 minute and
				// 1 second. Once the end has passed, every part is zero or negative.
				int leftDays = (int) (secondsLeft / (60*60*24f));
				secondsLeft = secondsLeft % (60*60*24);
				int leftHours = (int) (secondsLeft / (60*60f));
				secondsLeft = secondsLeft % (60*60);
				int leftMinutes = (int) (secondsLeft / 60f);
				int leftSeconds = (int) (secondsLeft % 60);
				
				// Compact mode hides unit views as leading units run out; when all four are zero
				// or less it writes a fixed message, sets timeOut and skips the text update.
				if (holder.dayPanel == null) {
					if (leftDays <= 0) {
						holder.dayTextView.setVisibility(View.GONE);
						if (leftHours <= 0) {
							holder.hourTextView.setVisibility(View.GONE);
							if (leftMinutes <= 0) {
								holder.minuteTextView.setVisibility(View.GONE);
								if (leftSeconds <= 0) {
									holder.secondTextView.setText("หมดเวลาแล้วค่ะ");
									timeOut = true;
									return;
								}
							}
						}
					}
				}
				else {
					// Panel mode hides panels the same way but leaves the last digits in place at
					// timeout.
					if (leftDays <= 0) {
						holder.dayPanel.setVisibility(View.GONE);
						if (leftHours <= 0) {
							holder.hourPanel.setVisibility(View.GONE);
							if (leftMinutes <= 0) {
								holder.minutePanel.setVisibility(View.GONE);
								if (leftSeconds <= 0) {
									timeOut = true;
									return;
								}
							}
						}
					}
				}
				
				if (holder.dayPanel != null) {
					holder.dayTextView.setText("" + leftDays);
					holder.hourTextView.setText("" + leftHours);
					holder.minuteTextView.setText("" + leftMinutes);
					holder.secondTextView.setText("" + leftSeconds);
				}
				else {
					// Zero units are left out and seconds always shown; 3661 seconds gives "1h 1m
					// 1s", or "1h • 1m • 1s" with addBull.
					String timeText = "";
					if (leftDays > 0) {
						timeText = leftDays + "d ";
					}
					if (leftHours > 0) {
						timeText += leftHours + "h ";
					}
					if (leftMinutes > 0) {
						timeText += leftMinutes + "m ";
					}
					
					timeText += leftSeconds + "s";
					if (addBull) {
						timeText = "";
						if (leftDays > 0) {
							timeText = leftDays + "d \u2022 ";
						}
						if (leftHours > 0) {
							timeText += leftHours + "h \u2022 ";
						}
						if (leftMinutes > 0) {
							timeText += leftMinutes + "m \u2022 ";
						}
						
						timeText += leftSeconds + "s";
					}
					holder.secondTextView.setText(timeText);
				}
			}
		}
	}

	public boolean isAddBull() {
		return addBull;
	}

	public void setAddBull(boolean addBull) {
		this.addBull = addBull;
	}

	public boolean isTimeOut() {
		return timeOut;
	}
}
