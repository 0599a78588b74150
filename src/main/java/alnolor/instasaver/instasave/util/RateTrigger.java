/*
 * Counts calls in RatePrefs and shows the rate dialog when the stored count is 4 or 9, that is on
 * the fifth and tenth call. Analytics go under the new or old plan label, chosen by AppConfig.
 * Callbacks that finish the flow write 100, above the counting limit, so this method does not show
 * the dialog again.
 */
package alnolor.instasaver.instasave.util;

import android.app.Activity;

import unnamed.RateCallback;

public class RateTrigger {

	/**
	 * Returns true whenever it asked RateManager to show the dialog, including when showRate shows
	 * nothing, as for Indonesian locales.
	 */
	public boolean maybeShowRate(final Activity activity) {
		final RatePrefs prefs = new RatePrefs(activity);

		int rateCount = prefs.getRateCount();
		boolean needRate = AppConfig.isEnableNewRatePlan(activity);

		if ((rateCount == 4) || (rateCount == 9)) {
			if(needRate)
				AnalyticsLogger.logEventWithValue(activity, "评分方案-新", "对话框打开");
			else
				AnalyticsLogger.logEventWithValue(activity, "评分方案-旧", "对话框打开");

			RateManager.getInstance().showRate(activity, false, new RateCallback() {
				@Override
				public void onEmptyFeedback() {
					prefs.setRateCount(100);
				}

				@Override
				public void onClose() {
					if(needRate)
						AnalyticsLogger.logEventWithValue(activity, "评分方案-新", "对话框关闭");
					else
						AnalyticsLogger.logEventWithValue(activity, "评分方案-旧", "对话框关闭");

				}
				@Override
				public void onFeedback() {
					prefs.setRateCount(100);

					if(needRate){
						AnalyticsLogger.logEventWithValue(activity, "评分方案-新", "发送反馈");
						AnalyticsLogger.logEventWithValue(activity, "评分弹窗实验打分数", "新评分_打分次数");
					}
					else {
						AnalyticsLogger.logEventWithValue(activity, "评分方案-旧", "发送反馈");
						AnalyticsLogger.logEventWithValue(activity, "评分弹窗实验打分数", "老评分_打分次数");
					}

					AnalyticsLogger.logClickStarTotal(activity);
				}

				@Override
				public void onRate() {
					prefs.setRateCount(100);

					if(needRate){
						AnalyticsLogger.logEventWithValue(activity, "评分方案-新", "五星评分");
						AnalyticsLogger.logEventWithValue(activity, "评分弹窗实验5星数对比", "新评分_5星数");
						AnalyticsLogger.logEventWithValue(activity, "评分弹窗实验打分数", "新评分_打分次数");
					}
					else {
						AnalyticsLogger.logEventWithValue(activity, "评分方案-旧", "五星评分");
						AnalyticsLogger.logEventWithValue(activity, "评分弹窗实验5星数对比", "老评分_5星数");
						AnalyticsLogger.logEventWithValue(activity, "评分弹窗实验打分数", "老评分_打分次数");
					}


					AnalyticsLogger.logFiveStarClick(activity);
					AnalyticsLogger.logClickStarTotal(activity);
				}
			});
			// Runs before any callback, since those fire on later taps. A callback's 100 therefore
			// overwrites this count, while onClose leaves it, so a dialog closed at count 4 comes
			// back at 9.
			prefs.setRateCount(rateCount + 1);
			return true;
		} else if(rateCount <= 10){
			prefs.setRateCount(rateCount + 1);
		}

		return false;
	}
}
