/*
 * Runs a star-rating prompt and routes the user's choice to one of two follow-up dialogs, logging
 * each step to EventLogger and reporting the outcome to a RateCallback. showRate builds the rate
 * dialog, resets the rating and wires five star buttons to one StarClickListener, which sets
 * rating and redraws the stars; updateStars then swaps the title for a matching message and
 * enables submit. Submit sends a rating of 5 to showLikeDialog and 1 to 4 to showFeedbackDialog.
 * All dialogs and views live in fields of the one shared instance, so each showRate call first
 * closes any dialogs from the previous one.
 */
package alnolor.instasaver.instasave.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import unnamed.EventLogger;
import unnamed.RateCallback;
import unnamed.StoreUtils;

public class RateManager {

  /**
   * Created lazily by getInstance; every dialog, view and the rating belong to this one object.
   */
  private static RateManager instance = null;

  /**
   * showRate resets this value, so each dialog starts with empty stars and submit disabled.
   */
  private int rating = 0;

  /**
   * Kept so dismissDialogs can close them when showRate runs again, and so each button listener
   * can dismiss its own dialog.
   */
  private Dialog rateDialog;
  private Dialog feedbackDialog;
  private Dialog likeDialog;
  /**
   * Views of the current rate dialog, looked up in showRate and read by updateStars and the star
   * listener; replaced on every showRate call.
   */
  private TextView titleView;
  private TextView messageView;
  private Button submitButton;

  /**
   * Star buttons in layout order; in right-to-left mode ratingStar1 stands for five stars and
   * ratingStar5 for one.
   */
  private ImageButton ratingStar1;
  private ImageButton ratingStar2;
  private ImageButton ratingStar3;
  private ImageButton ratingStar4;
  private ImageButton ratingStar5;

  /**
   * Set on each showRate call from the context's language; it picks the layout and how
   * StarClickListener maps each star to a rating.
   */
  private boolean isRtl = false;

  /**
   * The lock is taken only while no instance exists; the second null check stops two threads that
   * both passed the first one from creating two instances.
   */
  public static RateManager getInstance() {
    if(instance == null) {
      synchronized(RateManager.class){
        if(instance == null) {
          instance = new RateManager();
        }
      }
    }
    return instance;
  }

  /**
   * True when either the default locale or the context's configured locale counts as Indonesian;
   * showRate then skips the prompt entirely.
   */
  public static boolean isIndonesian(Context context) {
    if (isIndonesianLocale(Locale.getDefault())) {
      return true;
    }

    final Configuration configuration = context.getResources().getConfiguration();
    return configuration != null && isIndonesianLocale(configuration.locale);
  }

  private static boolean isIndonesianLocale(Locale locale) {
    if (locale != null) {
      try {
        final String country = locale.getCountry();
        final String language = locale.getLanguage();

        // A country match alone is enough, e.g. a locale with country "ID" returns true whatever
        // its language.
        if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase("ID")) {
          return true;
        }

        if(!TextUtils.isEmpty(language) && language.toLowerCase().startsWith("in"))
          return true;
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Shown after a five-star submit. Both buttons dismiss first; the negative one reports onClose,
   * the positive one logs a review event, opens the store page and then reports onRate.
   */
  private void showLikeDialog(final Context context, final RateCallback callback) {
    try {
      EventLogger.getInstance().logEvent(context, "AppRate_new", "Like", "", null);

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      View view = LayoutInflater.from(context)
          .inflate(2131427426, null);
      builder.setView(view);
      likeDialog = builder.create();

      Button btnNegative = (Button) view.findViewById(2131230843);
      btnNegative.setText(context.getString(2131624082).toUpperCase());

      btnNegative.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          likeDialog.dismiss();

          if(callback!=null)
            callback.onClose();
          EventLogger.getInstance().logEvent(context, "AppRate_new", "Like", "NoReview", null);
        }
      });

      Button btnPositive = (Button) view.findViewById(2131230849);
      btnPositive.setText(context.getString(2131624100).toUpperCase());


      btnPositive.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          likeDialog.dismiss();

          EventLogger.getInstance().logEvent(context, "AppRate_new", "Like", "Review", null);
          StoreUtils.openStorePage(context);

          if(callback!=null)
            callback.onRate();
        }

      });

      likeDialog.show();
    } catch (Exception e) {
      EventLogger.getInstance().logException(context, "NewRateManager/asdForReview", e, false);
      e.printStackTrace();
    }
  }

  /**
   * Does nothing for Indonesian locales; otherwise closes earlier dialogs and shows a fresh rate
   * dialog with rating 0, submit disabled and stars wired. callback may be null, since each use is
   * null-checked.
   */
  public void showRate(final Context context,
      final boolean showReviewMessage, final RateCallback callback) {
    try {
      if(RateManager.isIndonesian(context)) {
        return;
      }
      EventLogger.getInstance().logEvent(context, "AppRate_new", "Show", "", null);

      AlertDialog.Builder builder = new AlertDialog.Builder(context);

      View view;

      // Computed before inflating, so the chosen layout and the star mapping in StarClickListener
      // agree.
      isRtl = isRtlLocale(context);
      rating = 0;

      if (isRtl) {
        view = LayoutInflater.from(context)
            .inflate(2131427425, null);
      } else {
        view = LayoutInflater.from(context).inflate(2131427423, null);
      }

      // Runs before rateDialog is replaced, so the previous rate, feedback or like dialog is still
      // reachable and gets closed.
      dismissDialogs();

      builder.setView(view);
      rateDialog = builder.create();

      // The fields now point at the new views, so updateStars and the star listener act on this
      // dialog.
      titleView = (TextView) view.findViewById(2131231140);
      messageView = (TextView) view.findViewById(2131231134);

      Button btnNegative = (Button) view.findViewById(2131230843);
      btnNegative.setText(context.getString(2131624091).toUpperCase());

      btnNegative.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          EventLogger.getInstance().logEvent(context, "AppRate_new", "Show", "cancle", null);
          rateDialog.dismiss();

          if(callback!=null)
            callback.onClose();
        }
      });

      // The title becomes a heading plus the second paragraph of another string, split on a blank
      // line, and the cancel label changes. If that string has no blank line, index 1 throws; the
      // catch below logs it and no dialog appears.
      if (showReviewMessage) {
        String msg = context.getString(2131624092);

        titleView.setText(context.getString(2131624239) + "\n\n" + msg.split("\n\n")[1]);
        btnNegative.setText(context.getString(2131624081).toUpperCase());
      }

      submitButton = (Button) view.findViewById(2131230849);
      // Starts disabled so nothing can be submitted before a star is picked; only updateStars
      // enables it.
      submitButton.setEnabled(false);
      submitButton.setTextColor(0xffbdbdbd);
      submitButton.setText(context.getString(2131624094).toUpperCase());
      submitButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          rateDialog.dismiss();
          // Only a full five-star rating reaches the like dialog, and 1 to 4 go to feedback;
          // rating 0 cannot get here because updateStars keeps submit disabled at 0.
          if (rating > 4) {
            showLikeDialog(context, callback);
          } else {
            showFeedbackDialog(context, callback);
          }
        }
      });

      ratingStar1 = (ImageButton) view.findViewById(2131231135);
      ratingStar2 = (ImageButton) view.findViewById(2131231136);
      ratingStar3 = (ImageButton) view.findViewById(2131231137);
      ratingStar4 = (ImageButton) view.findViewById(2131231138);
      ratingStar5 = (ImageButton) view.findViewById(2131231139);

      // One shared listener tells the stars apart by view id.
      StarClickListener listener = new StarClickListener();
      ratingStar1.setOnClickListener(listener);
      ratingStar2.setOnClickListener(listener);
      ratingStar3.setOnClickListener(listener);
      ratingStar4.setOnClickListener(listener);
      ratingStar5.setOnClickListener(listener);

      rateDialog.show();
    } catch (Exception e) {
      // Logged under its own tag and swallowed, like the other dialog builders.
      EventLogger.getInstance().logException(context, "NewRateManager/showRate", e, false);
      e.printStackTrace();
    }
  }

  /**
   * Right-to-left when the configured language is Arabic, Hebrew under its legacy code "iw",
   * Persian or Urdu; any failure, such as a null locale, yields false.
   */
  private boolean isRtlLocale(Context context) {
    try {
      String lang = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
      return lang.equals("ar") || lang.equals("iw") || lang.equals("fa") || lang.equals("ur");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return false;
  }

  /**
   * Reflects rating in the message text, its colour and the submit button. A nonzero rating picks
   * a message per star count, with 3 to 5 sharing one colour and 1 to 2 another. It then hides the
   * title and enables submit, at once or after a slide. Rating 0 brings back the title and
   * disables submit.
   */
  private void updateStars(Context context, boolean animate) {
    String messageText = "";

    if (rating != 0) {
      switch (rating) {
        case 5:
          messageText = context.getString(2131624099);
          messageView.setTextColor(0xff009688);
          break;
        case 4:
          messageText = context.getString(2131624098);
          messageView.setTextColor(0xff009688);
          break;
        case 3:
          messageText = context.getString(2131624097);
          messageView.setTextColor(0xff009688);
          break;
        case 2:
          messageText = context.getString(2131624095);
          messageView.setTextColor(0xfffd6376);
          break;
        case 1:
          messageText = context.getString(2131624096);
          messageView.setTextColor(0xfffd6376);
          break;
        default:
          break;
      }

      messageView.setText(messageText);

      // animate is true only on the step from 0 to a nonzero rating, so the slide plays once per
      // reveal; moving between nonzero ratings swaps the text in place.
      if (animate) {
        // Moves the title one title-width to the left over 600 ms; without fill-after it returns
        // to place when the slide ends, which is why the end listener hides it.
        final TranslateAnimation slideOutLeft = new TranslateAnimation(
            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -titleView.getWidth(), Animation.ABSOLUTE,
            0, Animation.ABSOLUTE, 0);
        slideOutLeft.setDuration(600);
        titleView.startAnimation(slideOutLeft);

        // Brings the message in from one message-width to the right of its resting place.
        TranslateAnimation slideInRight = new TranslateAnimation(Animation.ABSOLUTE,
            messageView.getWidth(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
            Animation.ABSOLUTE, 0);
        slideInRight.setDuration(600);
        slideInRight.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}

          public void onAnimationEnd(Animation animation) {
            // Both slides last 600 ms, so the title is hidden just as its slide-out finishes.
            // Submit stays disabled until this point, so a tap cannot submit mid-animation. A star
            // tapped off again meanwhile leaves rating 0, which keeps the title and submit off.
            if (rating == 0) {
              return;
            }
            titleView.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.VISIBLE);

            submitButton.setEnabled(true);
            submitButton.setTextColor(0xff009688);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });

        messageView.startAnimation(slideInRight);
      } else {
        // Same end state as the animation listener, applied at once.
        titleView.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.VISIBLE);

        submitButton.setEnabled(true);
        submitButton.setTextColor(0xff009688);
      }
    } else {
      // Rating 0, e.g. after tapping the only filled star off, restores the prompt title and
      // disables submit again.
      titleView.setVisibility(View.VISIBLE);
      messageView.setVisibility(View.INVISIBLE);

      submitButton.setEnabled(false);
      submitButton.setTextColor(0xffbdbdbd);
    }
  }

  /**
   * Shown after a submit of 1 to 4 stars. Skip reports onClose; send logs one event per checked
   * reason, then reports onFeedback if any box is checked, otherwise onEmptyFeedback.
   */
  private void showFeedbackDialog(final Context context, final RateCallback callback) {
    try {
      EventLogger.getInstance().logEvent(context, "AppRate_new", "DoNotLike", "", null);

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      View view = LayoutInflater.from(context)
          .inflate(2131427424, null);
      builder.setView(view);
      feedbackDialog = builder.create();

      final CheckBox badDesign = (CheckBox) view.findViewById(2131230925);
      final CheckBox noFunction = (CheckBox) view.findViewById(2131230926);
      final CheckBox notEasy = (CheckBox) view.findViewById(2131230927);
      final CheckBox tooComplicated = (CheckBox) view.findViewById(2131230928);
      final CheckBox badTranslation = (CheckBox) view.findViewById(2131230929);

      Button btnNegative = (Button) view.findViewById(2131230843);
      btnNegative.setText(context.getString(2131624082).toUpperCase());

      btnNegative.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          feedbackDialog.dismiss();

          if(callback!=null)
            callback.onClose();
          EventLogger.getInstance().logEvent(context, "AppRate_new", "DoNotLike", "NoFeedback", null);
        }
      });

      Button btnPositive = (Button) view.findViewById(2131230850);
      btnPositive.setText(context.getString(2131624083).toUpperCase());

      btnPositive.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          feedbackDialog.dismiss();

          EventLogger.getInstance().logEvent(context, "AppRate_new", "DoNotLike", "Feedback", null);

          if(badDesign.isChecked()){
            EventLogger.getInstance().logEvent(context, "AppRate_new", "feeback_option", "bad design", null);
          }
          if(noFunction.isChecked()){
            EventLogger.getInstance().logEvent(context, "AppRate_new", "feeback_option", "no function", null);
          }
          if(notEasy.isChecked()){
            EventLogger.getInstance().logEvent(context, "AppRate_new", "feeback_option", "not easy to use", null);
          }
          if(tooComplicated.isChecked()){
            EventLogger.getInstance().logEvent(context, "AppRate_new", "feeback_option", "too complicated", null);
          }
          if(badTranslation.isChecked()){
            EventLogger.getInstance().logEvent(context, "AppRate_new", "feeback_option", "bad translation", null);
          }

          // E.g. only "bad design" checked logs that option and then onFeedback; nothing checked
          // logs "nothing checked" and calls onEmptyFeedback.
          if (badDesign.isChecked() || noFunction.isChecked() || notEasy.isChecked()
              || tooComplicated.isChecked() || badTranslation.isChecked()) {
            if(callback!=null)
              callback.onFeedback();
          }else{
            EventLogger.getInstance().logEvent(context, "AppRate_new", "feeback_option", "nothing checked", null);
            if(callback!=null)
              callback.onEmptyFeedback();
          }

        }
      });

      feedbackDialog.show();
    } catch (Exception e) {
      EventLogger.getInstance().logException(context, "NewRateManager/askForFeedback", e, false);
      e.printStackTrace();
    }
  }

  /**
   * Closes whichever of the three dialogs is still showing; fields never set are null and are
   * skipped.
   */
  private void dismissDialogs() {
    dismissDialog(rateDialog);
    dismissDialog(feedbackDialog);
    dismissDialog(likeDialog);
  }

  private void dismissDialog(Dialog dialog) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  // 2131165503 is the filled star drawable, 2131165502 the empty one
  private class StarClickListener implements View.OnClickListener {
    /**
     * Maps a tapped star to a rating and redraws all five stars. Tapping the star that matches the
     * current rating lowers it by one and empties only that star; tapping any other star sets the
     * rating to that star's value and refills the row. Left to right, star n means n; right to
     * left, star n means 6 minus n.
     */
    public void onClick(View v) {
      int id = v.getId();
      // True only when the rating was 0 before this tap, so updateStars slides the message in on
      // the first pick.
      boolean shouldAnimate = false;

      // Right to left, e.g. at rating 0 tapping ratingStar2 sets 4 and fills stars 2 to 5, leaving
      // star 1 empty; tapping it again sets 3 and empties star 2.
      if (isRtl) {
        if (id == 2131231135) {
          if (rating == 5) {
            rating = 4;
            ratingStar1.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 5;
            ratingStar1.setImageResource(2131165503);
            ratingStar2.setImageResource(2131165503);
            ratingStar3.setImageResource(2131165503);
            ratingStar4.setImageResource(2131165503);
            ratingStar5.setImageResource(2131165503);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231136) {
          if (rating == 4) {
            rating = 3;
            ratingStar2.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 4;
            ratingStar1.setImageResource(2131165502);
            ratingStar2.setImageResource(2131165503);
            ratingStar3.setImageResource(2131165503);
            ratingStar4.setImageResource(2131165503);
            ratingStar5.setImageResource(2131165503);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231137) {
          if (rating == 3) {
            rating = 2;
            ratingStar3.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 3;
            ratingStar1.setImageResource(2131165502);
            ratingStar2.setImageResource(2131165502);
            ratingStar3.setImageResource(2131165503);
            ratingStar4.setImageResource(2131165503);
            ratingStar5.setImageResource(2131165503);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231138) {
          if (rating == 2) {
            rating = 1;
            ratingStar4.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 2;
            ratingStar1.setImageResource(2131165502);
            ratingStar2.setImageResource(2131165502);
            ratingStar3.setImageResource(2131165502);
            ratingStar4.setImageResource(2131165503);
            ratingStar5.setImageResource(2131165503);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231139) {
          if (rating == 1) {
            rating = 0;
            ratingStar5.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 1;
            ratingStar1.setImageResource(2131165502);
            ratingStar2.setImageResource(2131165502);
            ratingStar3.setImageResource(2131165502);
            ratingStar4.setImageResource(2131165502);
            ratingStar5.setImageResource(2131165503);
          }
          updateStars(v.getContext(), shouldAnimate);
        }
      } else {
        // Left to right, e.g. at rating 0 tapping star 3 sets 3, fills stars 1 to 3 and animates;
        // tapping star 3 again sets 2 and empties star 3 without animation.
        if (id == 2131231135) {
          // Tapping the first star at rating 1 clears the rating, and updateStars returns the
          // dialog to its untouched state.
          if (rating == 1) {
            rating = 0;
            ratingStar1.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 1;
            ratingStar1.setImageResource(2131165503);
            ratingStar2.setImageResource(2131165502);
            ratingStar3.setImageResource(2131165502);
            ratingStar4.setImageResource(2131165502);
            ratingStar5.setImageResource(2131165502);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231136) {
          if (rating == 2) {
            rating = 1;
            ratingStar2.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 2;
            ratingStar1.setImageResource(2131165503);
            ratingStar2.setImageResource(2131165503);
            ratingStar3.setImageResource(2131165502);
            ratingStar4.setImageResource(2131165502);
            ratingStar5.setImageResource(2131165502);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231137) {
          if (rating == 3) {
            rating = 2;
            ratingStar3.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 3;
            ratingStar1.setImageResource(2131165503);
            ratingStar2.setImageResource(2131165503);
            ratingStar3.setImageResource(2131165503);
            ratingStar4.setImageResource(2131165502);
            ratingStar5.setImageResource(2131165502);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231138) {
          if (rating == 4) {
            rating = 3;
            ratingStar4.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 4;
            ratingStar1.setImageResource(2131165503);
            ratingStar2.setImageResource(2131165503);
            ratingStar3.setImageResource(2131165503);
            ratingStar4.setImageResource(2131165503);
            ratingStar5.setImageResource(2131165502);
          }
          updateStars(v.getContext(), shouldAnimate);
        } else if (id == 2131231139) {
          // Tapping star 5 at rating 5 drops to 4, so reaching the like dialog needs the fifth
          // star left filled.
          if (rating == 5) {
            rating = 4;
            ratingStar5.setImageResource(2131165502);
          } else {
            shouldAnimate = (rating == 0);
            rating = 5;
            ratingStar1.setImageResource(2131165503);
            ratingStar2.setImageResource(2131165503);
            ratingStar3.setImageResource(2131165503);
            ratingStar4.setImageResource(2131165503);
            ratingStar5.setImageResource(2131165503);
          }
          updateStars(v.getContext(), shouldAnimate);
        }
      }
    }
  }
}
