/*
 * Shows a list of Photo items in a swipeable ViewPager, with behaviour chosen by a flag: plain
 * viewing, choosing up to maxCount photos with a checkbox (FLAG_CHOISE), or deleting photos with
 * undo (FLAG_REVIEW_DELETE). Factory methods pack the arguments, onCreate unpacks them,
 * onCreateView builds the pager, and onActivityCreated sets up toolbar, menu and listeners per
 * flag. The paths and choisePaths lists are changed in place by the checkbox, delete and undo
 * handlers, then handed to the host activity as "SELECTED_PHOTOS" by the done item, back press or
 * left toolbar action.
 */
package com.soldenor.mlplayer.photopicker.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.photopicker.adapter.PhotoPagerAdapter;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 批量图片查看和选择
 */
public class ImagePagerFragment extends BaseFragment {

    /**
     * Argument keys written by the factory methods and read back in onCreate.
     */
    public static final String ARG_PATH = "PATHS";
    public static final String ARG_CURRENT_ITEM = "ARG_CURRENT_ITEM";

    public static final String ARG_FLAG = "FLAG";
    public static final String ARG_MAX_COUNT = "MAX_COUNT";
    public static final String ARG_CHOISEPATH = "CHOISE_PATH";

    /**
     * Modes stored under ARG_FLAG; onActivityCreated switches on them, and any other value,
     * including the default 0, gets no mode-specific menu while still getting the page-index
     * title.
     */
    public static final int FLAG_PHOTO = 1;
    public static final int FLAG_CHOISE = 2;
    public static final int FLAG_REVIEW = 3;
    public static final int FLAG_REVIEW_DELETE = 4;

    private int flag = 0;
    private int maxCount = 0;
    private int currentItem = 0;

    private PhotoPagerAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private ArrayList<Photo> paths;
    /**
     * Photos chosen in FLAG_CHOISE mode; only newInstanceChoise stores it, so for every other
     * factory it is null after onCreate.
     */
    private ArrayList<Photo> choisePaths;
    private LinearLayout bottomLayout = null;
    private CheckBox checkChoise = null;
    /**
     * Looked up only in the FLAG_CHOISE branch; the checkbox listener that updates it is also
     * installed only in that mode.
     */
    MenuItem menuDoneItem = null;

    /**
     * Create a new instance with the image path and current item
     *
     * @return Instance of {@link ImagePagerFragment}
     */
    public static ImagePagerFragment newInstance(ArrayList<Photo> paths, int currentItem, int flag ) {
        // Stores no chosen list or limit, so choisePaths stays null and maxCount 0; FLAG_CHOISE
        // mode, which reads choisePaths, is built through newInstanceChoise instead.
        ImagePagerFragment imagePagerFragment = new ImagePagerFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PATH, paths);
        args.putInt(ARG_CURRENT_ITEM, currentItem);
        args.putInt(ARG_FLAG, flag );
        imagePagerFragment.setArguments(args);

        return imagePagerFragment;
    }

    public static ImagePagerFragment newInstanceReview( String path, String lowpath) {
        ArrayList<Photo> paths = new ArrayList<Photo>();
        // The single photo gets a random int id from a UUID hash, since Photo equality uses only
        // the id, and isSuch is passed as true whatever the path is.
        Photo photo = new Photo(UUID.randomUUID().hashCode(), path, lowpath , true);
        paths.add( photo );
        return newInstance(paths, 0, FLAG_REVIEW );
    }

    /**
     * Create a new instance with the image path and current item
     * @return Instance of {@link ImagePagerFragment}
     */
    public static ImagePagerFragment newInstanceChoise(ArrayList<Photo> paths, int currentItem,
                                                       ArrayList<Photo> choisePaths, int maxCount) {
        ImagePagerFragment imagePagerFragment = new ImagePagerFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PATH, paths);
        args.putInt(ARG_CURRENT_ITEM, currentItem);
        args.putInt(ARG_FLAG, FLAG_CHOISE );
        args.putParcelableArrayList(ARG_CHOISEPATH, choisePaths );
        // maxCount caps choisePaths in the checkbox listener; with maxCount 1 a new choice
        // replaces the old one instead.
        args.putInt(ARG_MAX_COUNT, maxCount );
        imagePagerFragment.setArguments(args);

        return imagePagerFragment;
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTransparent(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            paths = bundle.getParcelableArrayList(ARG_PATH);
            currentItem = bundle.getInt(ARG_CURRENT_ITEM);
            flag = bundle.getInt(ARG_FLAG);
            choisePaths = bundle.getParcelableArrayList(ARG_CHOISEPATH);
            maxCount = bundle.getInt(ARG_MAX_COUNT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        final View rootView = inflater.inflate(R.layout.ui_deletimage, container, false);

        // Delete and undo later change paths and then call notifyDataSetChanged on this adapter to
        // refresh the pages.
        mPagerAdapter = new PhotoPagerAdapter(paths);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);

        // Set after setAdapter, so the index points into pages the pager already has.
        mViewPager.setCurrentItem(currentItem);
        checkChoise = (CheckBox) rootView.findViewById(R.id.checkChoise);
        // The checkbox's parent is the whole bottom bar, so toggling bottomLayout shows or hides
        // both together; the cast requires that parent to be a LinearLayout.
        bottomLayout = (LinearLayout) checkChoise.getParent();

        // The cast needs the container to give FrameLayout params; the bottom margin equals the
        // navigation bar height so the pager and bottom bar sit above it.
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)rootView.getLayoutParams();
        frameLayoutParams.setMargins(0, 0 , 0, StatusBarUtil.getNavigationBarHeight(getActivity()));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        // Hidden by default; only FLAG_CHOISE and FLAG_PHOTO show the bottom bar again.
        bottomLayout.setVisibility(View.GONE);
        switch(flag){
            case FLAG_CHOISE:
                // In FLAG_CHOISE mode the left action returns the chosen list with
                // RESULT_CANCELED.
                setLeftOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResultForPath();
                    }
                });
                setMenu(R.menu.menu_picker_picker);
                menuDoneItem = mToolbar.getMenu().findItem(R.id.done);
                // Done is enabled only with at least one choice; for example 2 chosen with
                // maxCount 9 fills picker_done_with_count with 2 and 9, while none gives an empty
                // title.
                menuDoneItem.setEnabled(choisePaths.size() > 0);
                if ( choisePaths.size() > 0 ) {
                    menuDoneItem.setTitle(getString(R.string.picker_done_with_count, choisePaths.size(), maxCount));
                } else {
                    menuDoneItem.setTitle("");
                }
                bottomLayout.setVisibility(View.VISIBLE);
                break;
            case FLAG_PHOTO:
                setMenu(R.menu.menu_picker_picker);
                setTitle(R.string.picker_photo_title);
                bottomLayout.setVisibility(View.VISIBLE);
                // Photo mode shows the bar but hides its checkbox, so nothing can be chosen.
                checkChoise.setVisibility(View.GONE);
                break;
            case FLAG_REVIEW:
                setMenu(0);
                break;
            case FLAG_REVIEW_DELETE:
                setLeftOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResultForPath();
                    }
                });
                setMenu(R.menu.menu_picker_preview);
                break;
            default:
                break;
        }

        // FLAG_PHOTO keeps the fixed title set above; every other mode shows the page index
        // instead.
        if (flag != FLAG_PHOTO) {
            updateView();
        }

        // onPageScrolled fires repeatedly while a swipe moves, so the title and, in FLAG_CHOISE
        // mode, the checkbox are kept in step with the page.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (flag != FLAG_PHOTO) {
                    updateView();
                }

                final Photo currPhoto = paths.get(position);
                if (flag == FLAG_CHOISE) {
                    // The listener is detached before setChecked so that setting the box to match
                    // choisePaths does not run the add or remove logic below.
                    checkChoise.setOnCheckedChangeListener(null);
                    checkChoise.setChecked(choisePaths.contains(currPhoto));
                    checkChoise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean b) {

                            // Reads the pager's current page at the moment of the tap rather than
                            // the scroll position captured above.
                            final Photo photo = paths.get(getCurrentItem());
                            if (b) {
                                // Adds when the photo is new and the list is below the limit; with
                                // maxCount 1 the list is cleared and holds just this photo;
                                // otherwise, for example a fourth pick with maxCount 3, only a
                                // toast is shown and the list keeps 3 items.
                                if (!choisePaths.contains(photo) && choisePaths.size() < maxCount) {
                                    choisePaths.add(photo);
                                } else if (maxCount == 1) {
                                    choisePaths.clear();
                                    choisePaths.add(photo);
                                } else {
                                    toastShow(getString(R.string.picker_over_max_count_tips, maxCount));
                                }
                            } else {
                                // contains and remove use Photo.equals, so any Photo with the same
                                // id is matched.
                                if (choisePaths.contains(photo)) {
                                    choisePaths.remove(photo);
                                }
                            }

                            menuDoneItem.setEnabled(choisePaths.size() > 0);
                            // Unlike the initial setup, the title here is set with the count even
                            // when it has dropped to 0.
                            menuDoneItem.setTitle(getString(R.string.picker_done_with_count, choisePaths.size(), maxCount));
                        }
                    });

                }
            }

        });

        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    // The snackbar is made before the branch so that the undo action below can be
                    // attached to it; it is shown only in the multi-photo branch.
                    final int index = getCurrentItem();
                    final Photo deletedPhoto = paths.get(index);
                    final Snackbar snackbar = Snackbar.make(getView(), R.string.picker_deleted_a_photo, Snackbar.LENGTH_LONG);
                    // Deleting the last photo asks first; on OK the list becomes empty and
                    // setResultForPath is called with it, while cancel keeps the photo.
                    if (paths.size() <= 1 ) {
                        DialogUtils.createAlertDialog(getActivity()).setMessage(R.string.picker_confirm_to_delete)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        paths.remove(index);
                                        setResultForPath();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    } else {
                        snackbar.show();
                        // With more than one photo the delete happens at once and the pager
                        // refreshes, leaving undo on the snackbar.
                        paths.remove(index);
                        mViewPager.getAdapter().notifyDataSetChanged();
                    }
                    snackbar.setAction(R.string.picker_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Undo puts the photo back at its old index, for example [A,B,C] with
                            // B deleted at 1 becomes [A,C] and then [A,B,C] again, and scrolls the
                            // pager back to it; an empty list just gets it appended.
                            if ( paths.size() > 0 ) {
                                paths.add(index, deletedPhoto);
                            } else {
                                paths.add(deletedPhoto);
                            }
                            mViewPager.getAdapter().notifyDataSetChanged();
                            mViewPager.setCurrentItem(index, true);
                        }
                    });

                    return true;
                } else if (item.getItemId() == R.id.done) {

                    // An empty chosen list only shows a toast; the result below is still set and
                    // the fragment still finishes.
                    if ( choisePaths != null && choisePaths.size() == 0 ) {
                        toastShow(R.string.about);
                    }

                    Intent intent = new Intent();
                    // FLAG_CHOISE mode returns the chosen list and every other mode the remaining
                    // paths, both with RESULT_OK.
                    if ( flag == FLAG_CHOISE ) {
                        intent.putParcelableArrayListExtra("SELECTED_PHOTOS", choisePaths);
                    } else {
                        intent.putParcelableArrayListExtra("SELECTED_PHOTOS", paths);
                    }

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    finish();
                    return false;
                }
                return false;
            }
        });

    }

    @Override
    public boolean onBackPressed() {
        // setResultForPath sets a result and finishes only in delete and FLAG_CHOISE modes; other
        // modes just fall through to the base back handling.
        setResultForPath();
        return super.onBackPressed();
    }
    /**
     * Index of the page shown now, used by the checkbox and delete handlers.
     */
    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        paths = null;
        choisePaths = null;
    }

    /**
     * Delete mode returns what is left of paths with RESULT_OK, FLAG_CHOISE mode returns
     * choisePaths with RESULT_CANCELED, and both finish; any other mode does nothing here.
     */
    private void setResultForPath() {
        if ( flag == FLAG_REVIEW_DELETE ) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("SELECTED_PHOTOS", paths);
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (flag == FLAG_CHOISE) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("SELECTED_PHOTOS", choisePaths);
            getActivity().setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }

    private void updateView() {
        // Shows a one-based index, for example the third of seven pages fills picker_image_index
        // with 3 and 7.
        setTitle(getString(R.string.picker_image_index, (mViewPager.getCurrentItem() + 1), paths.size()));
    }
}
