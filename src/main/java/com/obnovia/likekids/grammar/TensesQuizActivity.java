/*
 * Runs a sentence-building quiz. Each task shows a source sentence and a grid of eight word
 * buttons, and the user rebuilds the translation one word at a time. Tasks come from Loader,
 * grouped by lists of tags. A working copy of that pool is drawn from without replacement and
 * refilled when a group runs low, while Statistics steers which tag group is picked and records
 * right and wrong answers. If the data is not loaded yet, an AsyncTask loads it and then re-enters
 * loadTasks. The size of mUsedWords is the current word position, and grading happens once it
 * reaches the task's word count.
 */
package com.obnovia.likekids.grammar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TensesQuizActivity extends Activity
{
    public static final String EXTRA_TAG_TARGET_LANG = "targetLanguage";
    public static final String EXTRA_TAG_USER_LANG = "userLanguage";

    private String mTargetLanguage;
    private String mUserLanguage;

    ///< Store added words
    private List<String> mUsedWords = new ArrayList<String>();

    ///< Tasks pool
    private Map<List<String>, List<Task>> mTasks;

    ///< Remain tasks
    private Map<List<String>, List<Task>> mTasksRemain;

    ///< Current task
    private Task mCurrentTask;

    ///< Items in grid
    private List<String> mGridItems = new ArrayList<String>();

    /**
     * Set once an answer has been graded. It makes the info button do nothing and makes showTask
     * skip rebuilding the grid until nextTask clears it.
     */
    private boolean mIsTaskCompleted = false;

    ///< Grid items count
    private static final int mGridItemsCount = 8;

    /**
     * Non-null only while a background load runs; isLoadingTasks reads it, and loadTasks uses it
     * to avoid starting a second load.
     */
    private LoadTask mLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tenses_quiz);

        Intent startIntent = getIntent();
        // A missing target language becomes empty, which LoadTask treats as a request to ask
        // Loader for the target language.
        mTargetLanguage = startIntent.getStringExtra(EXTRA_TAG_TARGET_LANG);
        if (mTargetLanguage == null)
            mTargetLanguage = "";

        mUserLanguage = startIntent.getStringExtra(EXTRA_TAG_USER_LANG);
        if (mUserLanguage == null)
            mUserLanguage = Loader.getDefaultUserLanguage();

        loadTasks();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        hookUI();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Statistics are saved only when the data for this user language has been loaded.
        if (Loader.isLoaded(this, mUserLanguage))
            Statistics.getInstance().save(this, mTargetLanguage);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clearing the back-reference makes onPostExecute of a load that is still running do
        // nothing after the activity is destroyed.
        if (mLoadTask != null)
            mLoadTask.mActivity = null;
    }

    private void hookUI()
    {
        // Each grid label's tag holds its index 0 to 7, so the one shared touch listener can map a
        // touch to the matching entry of mGridItems.
        for (int i = 0; s_IDsLabels.length != i; ++i)
        {
            View v = findViewById(s_IDsLabels[i]);
            v.setTag(i);
            v.setOnTouchListener(mOnTouch);
        }

        getButtonUndo().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                undoLastWord();
            }
        });

        getButtonInfo().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsTaskCompleted)
                    return;
                // Pads the answer with empty words up to the task's word count so isFinished holds
                // and checkAnswer grades the answer as it stands, showing the right translation.
                while (mUsedWords.size() < mCurrentTask.getTranslatedWordCount())
                    mUsedWords.add("");
                checkAnswer(false);
            }
        });

        getButtonNext().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nextTask();
            }
        });
    }

    private boolean isFinished()
    {
        return getCurrentPosition() == mCurrentTask.getTranslatedWordCount();
    }

    private boolean isLoadingTasks()
    {
        return mLoadTask != null;
    }

    private void checkAnswer(boolean written)
    {
        if (! isFinished())
            return;

        getButtonUndo().setVisibility(View.INVISIBLE);

        boolean isCorrect = getAnswerString().equalsIgnoreCase(mCurrentTask.getTranslatedWithoutPunctuationMarks());

        if (isCorrect)
        {
            getAnswerLabel().setText(mCurrentTask.getTranslated());
            getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_right));
            // written is true only when redrawing after a configuration change, so sound,
            // statistics and auto-advance happen once per graded task.
            if (! written)
            {
                UISounds.playGood();
                addCorrect();

                // After a correct answer the next task starts on its own after 1000 ms; the
                // Handler posts to the thread that created it, here the UI thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        nextTask();
                    }
                }, 1000);
            }
        }
        else
        {
            getButtonNext().setVisibility(View.VISIBLE);
            getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_wrong));
            getCorrectedAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_right));
            getCorrectedAnswerLabel().setText(mCurrentTask.getTranslated());
            getCorrectedAnswerLabel().setVisibility(View.VISIBLE);

            if (! written)
            {
                UISounds.playBad();
                addWrong();
            }
        }

        getButtonInfo().setImageResource(isCorrect ? R.drawable.btn_ok : R.drawable.btn_error);
        showWordButtons(false);
        mIsTaskCompleted = true;

        if (! written)
            Statistics.getInstance().save(this);
    }

    private void addCorrect()
    {
        Statistics.getInstance().addLearned(mCurrentTask);
    }

    private void addWrong()
    {
        Statistics.getInstance().addWrong(mCurrentTask);
    }

    private void reset()
    {
        // prepare UI for new task
        getCorrectedAnswerLabel().setText("");

        // Only picks the next task; the caller must call showTask afterwards to draw it.
        findTask();
    }

    public void nextTask()
    {
        getButtonUndo().setVisibility(View.INVISIBLE);
        getButtonNext().setVisibility(View.INVISIBLE);
        getAnswerLabel().setVisibility(View.GONE);
        showWordButtons(true);
        getButtonInfo().setImageResource(R.drawable.btn_help);
        getCorrectedAnswerLabel().setVisibility(View.GONE);
        getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_default));
        mIsTaskCompleted = false;
        // Clearing the used words sets the position back to 0 before the new task's grid is built.
        mUsedWords.clear();

        findTask();
        showTask();
    }

    public void undoLastWord()
    {
        if (getCurrentPosition() <= 0)
            return;

        // Dropping the last word lowers the position by one, so showTask rebuilds the grid for the
        // word slot being redone.
        mUsedWords.remove(getCurrentPosition() - 1);
        showTask();
    }

    private int getCurrentPosition()
    {
        return mUsedWords.size();
    }

    private String getAnswerString()
    {
        StringBuilder sb = new StringBuilder();
        for (String s : mUsedWords)
        {
            sb.append(s);
            sb.append(" ");
        }

        // trim removes the trailing space, and an empty list gives an empty string, which hides
        // the answer label and the undo button.
        return sb.toString().trim();
    }

    TextView getTaskLabel()
    {
        return (TextView) findViewById(R.id.text_task);
    }

    TextView getAnswerLabel()
    {
        return (TextView) findViewById(R.id.text_answer);
    }

    TextView getCorrectedAnswerLabel()
    {
        return (TextView) findViewById(R.id.text_right_answer);
    }

    ImageButton getButtonUndo()
    {
        return (ImageButton) findViewById(R.id.btn_undo);
    }

    ImageButton getButtonNext()
    {
        return (ImageButton) findViewById(R.id.btn_next);
    }

    ImageButton getButtonInfo()
    {
        return (ImageButton) findViewById(R.id.btn_info);
    }

    private void showUserInput()
    {
        String s = getAnswerString();
        getAnswerLabel().setText(s);
        getAnswerLabel().setVisibility((s.length() == 0) ? View.INVISIBLE : View.VISIBLE);
    }

    private View.OnTouchListener mOnTouch = new View.OnTouchListener()
    {
        public boolean onTouch(View view, MotionEvent event)
        {
            // The tag was set to the label's index in hookUI, which must run before any touch
            // arrives.
            int index = ((Integer) view.getTag());
            int wordsCount = mUsedWords.size();

            if (index < mGridItemsCount)
            {
                // A word is added only while the answer is shorter than the translation.
                if (wordsCount < mCurrentTask.getTranslatedWordCount())
                {
                    mUsedWords.add(mGridItems.get(index));
                    showTask();
                }

                // checkAnswer returns early unless the last word has just been added.
                checkAnswer(false);
            }

            return false;
        }
    };

    private void showTask()
    {
        // With no current task the label is blank and the correct word is treated as an empty
        // string.
        getTaskLabel().setText(mCurrentTask == null ? "" : mCurrentTask.getSource());
        showUserInput();
        getButtonUndo().setVisibility((mIsTaskCompleted) || (getAnswerString().length() == 0) ?
                View.INVISIBLE: View.VISIBLE);

        if (mIsTaskCompleted)
            return;

        Random rnd = new Random();
        mGridItems.clear();

        // get random words
        Object[] listValues = mTasks.values().toArray();
        int i = 0;
        // Fills eight slots with words taken at the current position from random tasks across the
        // whole pool, so wrong choices fit the same slot.
        while (mGridItems.size() != mGridItemsCount)
        {
            int iArr = rnd.nextInt(listValues.length);
            @SuppressWarnings("unchecked")
            List<Task> l = (List<Task>) listValues[iArr];
            int iSentence = rnd.nextInt(l.size());

            // repeat several times in case of fail
            String word = l.get(iSentence).getTranslatedWord(getCurrentPosition(), true);
            // After more than 50 draws in a row that only hit words already in the grid, a
            // duplicate is accepted, so the loop ends even when fewer than eight distinct words
            // exist.
            if ((i > 50) || (! mGridItems.contains(word)))
            {
                mGridItems.add(word);
                i = 0;
            }
            else
                ++i;
        }

        Collections.shuffle(mGridItems);

        // set answer to one button
        String rightWord = (mCurrentTask == null) ? "" : mCurrentTask.getTranslatedWord(getCurrentPosition(), true);
        // If no random pick matched the correct word, it overwrites a random slot, so one button
        // always holds the right answer.
        if (! mGridItems.contains(rightWord))
            mGridItems.set(rnd.nextInt(mGridItems.size() - 1), rightWord);

        // Eight label ids fill the eight grid items, so both counts must stay equal.
        for (i = 0; s_IDsLabels.length != i; ++i)
        {
            TextView label = (TextView) findViewById(s_IDsLabels[i]);
            label.setText(mGridItems.get(i));
        }
    }

    private static final int[] s_IDsLabels =
            {R.id.txt_view0, R.id.txt_view2, R.id.txt_view1, R.id.txt_view3,
            R.id.txt_view4, R.id.txt_view5, R.id.txt_view6, R.id.txt_view7};

    private void findTask()
    {
        List<Set<String>> tagsLines = Loader.getTags();
        List<String> tags = new ArrayList<>();
        List<Task> tasks = null;

        // Makes up to 10 attempts to build a tag combination, one tag per tag line, that still has
        // tasks left.
        for (int nTry = 0; nTry < 10; ++nTry)
        {
            tags.clear();
            for (int k = 0; k < tagsLines.size(); ++k)
            {
                Double[] weights = null;
                Set<String> tagsRaw = tagsLines.get(k);
                String[] set = tagsRaw.toArray(new String[0]);

                // The first line is weighted by tense, the second by tense type given the tag
                // picked for the first line, and any further line passes null weights.
                if (k == 0)
                    weights = Loader.getTensesWeights(set);
                if (k == 1)
                    weights = Loader.getTenseTypeWeights(tags.get(0), set);

                String tag = Statistics.getInstance().getBest(set, weights);
                tags.add(tag);
            }

            // The lookup works because List keys compare by their elements, so a freshly built
            // tags list finds the stored copy.
            if (mTasksRemain.containsKey(tags))
            {
                tasks = mTasksRemain.get(tags);
                break;
            }
        }

        // Falls back to whichever group the map yields first.
        if (tasks == null)
        {
            // can't find lucky task, choose from first available in the collection
            tags = mTasksRemain.keySet().iterator().next();
            tasks = mTasksRemain.get(tags);
        }

        int minTasks = 3;
        // With a group of 5 tasks, picks leave 4 and then 3, and the next call sees 3 <= 3,
        // refills every group from the full pool and picks from the refilled group.
        if (tasks.size() <= minTasks)
        {
            // few tasks left, reset and reuse the whole pool
            resetRemainTasks();
            tasks = mTasksRemain.get(tags);
        }

        Random rnd = new Random();
        int index = rnd.nextInt(tasks.size());
        mCurrentTask = tasks.get(index);
        // Removing the task keeps it from returning until the group is refilled.
        tasks.remove(index);
    }

    void showWordButtons(boolean show)
    {
        for (int i = 0; s_IDsLabels.length != i; ++i)
        {
            View v = findViewById(s_IDsLabels[i]);
            v.setVisibility(show ? View.VISIBLE  : View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-inflating the layout drops the old views' listeners and texts, so they are hooked and
        // redrawn below.
        setContentView(R.layout.tenses_quiz);

        showLoadProgress(! Loader.isLoaded(this, mUserLanguage));
        hookUI();
        if (! isLoadingTasks())
        {
            // A finished answer is redrawn in its graded state with written set to true, so it is
            // not scored twice.
            if (isFinished())
            {
                getTaskLabel().setText(mCurrentTask.getSource());
                showUserInput();
                checkAnswer(true);
            }
            else
                showTask();
        }
    }

    private void resetRemainTasks()
    {
        // Does nothing until the tasks are loaded, leaving mTasksRemain null.
        if (mTasks == null)
            return;

        if (mTasksRemain == null)
            mTasksRemain = new HashMap<>();

        mTasksRemain.clear();

        Iterator<Map.Entry<List<String>, List<Task>>> it = mTasks.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<List<String>, List<Task>> pair = it.next();
            // Keys and lists are copied so that findTask's removals never shrink the full pool in
            // mTasks.
            List<String> first = new ArrayList<>();
            first.addAll(pair.getKey());
            List<Task> second = new ArrayList<>();
            second.addAll(pair.getValue());
            mTasksRemain.put(first, second);
        }
    }

    private void showLoadProgress(boolean visible)
    {
        View progress = findViewById(R.id.progress);
        if (progress != null)
            progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        View main_layout_tenses = findViewById(R.id.main_layout_tenses);
        if (main_layout_tenses != null)
            main_layout_tenses.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void loadTasks()
    {
        boolean isLoaded = Loader.isLoaded(this, mUserLanguage);
        // The progress view and the main layout are shown in turn; either may be absent from the
        // layout.
        showLoadProgress(! isLoaded);

        if (! isLoaded)
        {
            if (mLoadTask == null)
            {
                mLoadTask = new LoadTask(this);
                mLoadTask.execute();
            }
            return;
        }

        // Order matters: statistics and tasks must be ready before resetRemainTasks and findTask,
        // and showTask needs the chosen task.
        Statistics.getInstance().load(this, mTargetLanguage);
        mTasks = Loader.getLoadedTasks();
        resetRemainTasks();
        reset();
        showTask();
    }

    private class LoadTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Used only as a flag that the activity is still alive; the work itself uses the enclosing
         * instance.
         */
        TensesQuizActivity mActivity;

        LoadTask(TensesQuizActivity activity)
        {
            mActivity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs off the UI thread; an empty target language is replaced by the one Loader
            // reports.
            return Loader.loadTest(TensesQuizActivity.this, getAssets(),
                    mTargetLanguage.length() == 0 ?
                        Loader.getTargetLanguage(TensesQuizActivity.this) : mTargetLanguage,
                    mUserLanguage);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (mActivity != null)
            {
                // Clearing the field before calling loadTasks lets it load the data instead of
                // seeing a load in progress; failure closes the screen.
                mLoadTask = null;
                if (success)
                    loadTasks();
                else
                    finish();
            }
        }
    }
}
