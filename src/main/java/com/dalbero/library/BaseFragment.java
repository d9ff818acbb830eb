/*
 * Base fragment that remembers its host BaseActivity, swaps fragments into a container with
 * animations, and keeps a static stack of attached fragments that every instance shares. onAttach
 * pushes onto the stack and onDetach removes, so getCurrentFragment and getPreviousFragment read
 * the newest two entries. onResume and a successful replaceFragment both report the visible
 * fragment to the activity through setCurrentFragment. onNewIntent, onUserInteraction and
 * onBackPressed are hooks that subclasses can override.
 */
package com.dalbero.library;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalbero.tvd.corelibrary.R;

import java.util.Vector;

public abstract class BaseFragment extends Fragment{

    /**
     * Entries are appended in attach order and removed on detach, so the last element is the most
     * recently attached fragment that is still attached.
     */
    private static Vector<BaseFragment> fragmentStack = new Vector<BaseFragment>();

    private BaseActivity baseActivity;

    public BaseFragment() {
        super();
    }

    @Override
    public void onStart() {
        // Set only here, so calling replaceFragment or alert before onStart dereferences null; the
        // cast throws ClassCastException if the host is not a BaseActivity.
        baseActivity = (BaseActivity) getActivity();
        super.onStart();
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    protected static void writeLog(String msg) {
        BaseActivity.writeLog(msg);
    }

    public void replaceFragment(BaseFragment fragment, int layoutId, boolean addBackStack) {
        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        int enterAnim = baseActivity.getFragmentAnimationEnter();
        int exitAnim = baseActivity.getFragmentAnimationExit();
        // Custom animations are used only when both getters return nonzero; otherwise the library
        // slide set applies, which also supplies the pop animations for back navigation.
        if(enterAnim != 0 && exitAnim != 0) {
            fragmentTransaction.setCustomAnimations(enterAnim, exitAnim);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.full_slide_in_right, R.anim.full_slide_out_left,
                    R.anim.full_slide_in_left, R.anim.full_slide_out_right);
        }
        fragmentTransaction.replace(layoutId, fragment);
        if (addBackStack) {
            // The entry is named after the calling fragment's class, not the class of the fragment
            // being shown.
            fragmentTransaction.addToBackStack(getClass().getName());
        }
        // The commit is skipped while the activity is finishing, and any exception, such as a null
        // getActivity() after detach, is swallowed, so the replacement silently doesn't happen.
        try {
            if (!getActivity().isFinishing()) {
                // Allows a commit after the state is saved, but the change can be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
                ((BaseActivity) getActivity()).setCurrentFragment(fragment);
            }
        }catch (Exception ex) {
        }
    }

    public void clearBackStack() {
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }catch (Exception ex) {
        }
    }

    public void alert(String title, String msg, String btnLabel) {
        getBaseActivity().alert(title, msg, btnLabel);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setCurrentFragment(this);
    }

    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onAttach(Activity activity) {
        fragmentStack.add(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        fragmentStack.remove(this);
        super.onDetach();
    }

    public void onUserInteraction() {

    }

    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // With an empty back stack this does nothing.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    public static BaseFragment getCurrentFragment() {
        // Returns null when no fragment is attached; with the stack [A, B], B is current and
        // getPreviousFragment returns A.
        return (fragmentStack.size() > 0) ? fragmentStack.lastElement(): null;
    }

    public static BaseFragment getPreviousFragment() {
        return (fragmentStack.size() > 1) ? fragmentStack.get(fragmentStack.size() - 2): null;
    }
}
