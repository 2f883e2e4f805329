/*
 * Shows Exam objects as ExamView rows and binds each one against the exam in the row above, or
 * against null for the first row. setExams replaces the list without calling notifyDataSetChanged.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.calendar.ui.ExamView;
import de.dorsatro.campusnet.models.Exam;

import java.util.ArrayList;

public class ExamAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<Exam> exams = new ArrayList<>();

    public ExamAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return exams.size();
    }

    @Override
    public Exam getItem(int position) {
        return exams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setExams(ArrayList<Exam> exams) {
        this.exams = exams;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamView ev;

        if (convertView == null) {
            ev = new ExamView(context, exams.get(position));
        } else {
            ev = (ExamView)convertView;
        }

        // For position 0 this is -1, which selects the null branch below.
        int previousIndex = position - 1;

        ev.setItem(exams.get(position));
        ev.bind(previousIndex >= 0 ? exams.get(previousIndex) : null);

        return ev;
    }
}
