/*
 * Shows the saved bookmarks from CollectionDao in a vertical list and lets the user pick, edit,
 * pin, delete or clear them. initData loads every record into mCollectionBeanList and hands that
 * list to a CollectionAdapter. A tap returns the row's url to the caller as a RESULT_OK extra
 * named "url" and closes the screen. A long-press opens an operations popup whose delete, edit and
 * pin callbacks each write to the DAO before they change the adapter. setClearVisible is called
 * after loading, when the menu is prepared and after deletes or a clear, so the clear item matches
 * whether the list is empty.
 */
package com.belmetor.squidvpn.browser.activities;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.squidvpn.R;
import com.belmetor.squidvpn.base.BaseActivity;
import com.belmetor.squidvpn.browser.common.CollectionAdapter;
import com.belmetor.squidvpn.browser.common.CollectionBean;
import com.belmetor.squidvpn.browser.database.CollectionDao;
import com.belmetor.squidvpn.browser.widgets.CollectionEditPopup;
import com.belmetor.squidvpn.browser.widgets.CollectionOperPopup;
import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends BaseActivity
{
    private RecyclerView rvCollection;

    private Toolbar mt;

    private CollectionAdapter mCollectionAdapter;

    /**
     * Backing list given to the adapter; setClearVisible decides the clear item's state from its
     * size.
     */
    private List<CollectionBean> mCollectionBeanList;

    /**
     * Null until onPrepareOptionsMenu runs, so the call to setClearVisible in initData can leave
     * the menu untouched, and onPrepareOptionsMenu applies the state once the menu exists.
     */
    private Menu mMenu;

    /**
     * Reads rvCollection, so initView must already have run, or setLayoutManager throws a
     * NullPointerException.
     */
    @Override
    protected void initData()
    {
        mCollectionBeanList = new ArrayList<>();
        // If loading fails, the stack trace is printed and the list stays empty, so the empty view
        // is shown instead of an error.
        try
        {
            List<CollectionBean> collectionBeans = CollectionDao.getInstance().findAll();
            mCollectionBeanList.addAll(collectionBeans);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        setClearVisible();

        mCollectionAdapter = new CollectionAdapter(mCollectionBeanList);
        rvCollection.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvCollection.setAdapter(mCollectionAdapter);
        // Shown by the adapter whenever it has no rows, including after a clear or after the last
        // delete.
        mCollectionAdapter.setEmptyView(R.layout.layout_empty_bookmarks);
        mCollectionAdapter.setOnItemClickListener((adapter, view, position) -> {
            CollectionBean bean = (CollectionBean) adapter.getItem(position);
            setResult(RESULT_OK, new Intent().putExtra("url", bean.getUrl()));
            finish();
        });
        // Returning true consumes the long-press so it does not also count as a tap; a null item
        // opens no popup but is still consumed.
        mCollectionAdapter.setOnItemLongClickListener((adapter, view1, position) -> {
            final CollectionBean bean = (CollectionBean) adapter.getItem(position);
            if (bean != null)
            {
                showOperation(position, bean);
            }
            return true;
        });
    }

    @Override
    protected void initView()
    {
        mt = findViewById(R.id.mt);
        rvCollection = findViewById(R.id.rv_collection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_collection, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Kept so that setClearVisible can change the menu later, from the dialog and delete
        // callbacks.
        mMenu = menu;
        setClearVisible();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int setLayoutId()
    {
        return R.layout.activity_collection;
    }

    @Override
    protected void setListener()
    {
        // Installs the toolbar as the action bar so the menu inflated in onCreateOptionsMenu
        // appears on it.
        setSupportActionBar(mt);
        mt.setNavigationOnClickListener(view -> {
            finish();
        });
        // Any menu item opens the confirmation; only the positive button deletes anything.
        mt.setOnMenuItemClickListener(item -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.clearing_bookmarks)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        // The database is cleared first, then the in-memory list, and the adapter
                        // is refreshed and the clear item hidden.
                        CollectionDao.getInstance().deleteAll();
                        mCollectionBeanList.clear();
                        mCollectionAdapter.setDiffNewData(mCollectionBeanList);
                        mCollectionAdapter.notifyDataSetChanged();
                        setClearVisible();
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

                    })
                    .show();
            return true;
        });
    }

    /**
     * The position and bean captured here are the ones from the long-press; each callback acts on
     * that index.
     */
    private void showOperation(int position, CollectionBean bean)
    {
        CollectionOperPopup operPopup = new CollectionOperPopup(this);
        operPopup.setOnOperListener(new CollectionOperPopup.OnOperListener()
        {
            @Override
            public void onDelete()
            {
                handleDel(position, bean);
            }

            @Override
            public void onEdit()
            {
                handleEdit(position, bean);
            }

            @Override
            public void onTopping()
            {
                handleTopping(position, bean);
            }
        });
        new XPopup.Builder(this)
                .isDestroyOnDismiss(true)
                .moveUpToKeyboard(false)
                .hasShadowBg(false)
                .navigationBarColor(Color.WHITE)
                .asCustom(operPopup)
                .show();
    }

    /**
     * On confirm, the edited bean is saved through the DAO and then replaces the entry at the same
     * position in both the list and the adapter. If the update throws, a toast is shown and
     * neither the list nor the adapter changes.
     */
    private void handleEdit(int position,CollectionBean bean)
    {
        CollectionEditPopup editPopup = new CollectionEditPopup(this, true,bean);
        editPopup.setOnOperListener((b, bean1) -> {
            try
            {
                CollectionDao.getInstance().update(bean1);
                mCollectionBeanList.set(position, bean1);
                mCollectionAdapter.setData(position, bean1);
                mCollectionAdapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                Toast.makeText(CollectionActivity.this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });
        new XPopup.Builder(this)
                .isDestroyOnDismiss(true)
                .moveUpToKeyboard(true)
                .hasShadowBg(false)
                .navigationBarColor(Color.WHITE)
                .asCustom(editPopup)
                .show();
    }

    /**
     * Builds a new bean with the same id, title, url and icon path, plus topTime set to the
     * current time in milliseconds, and saves it. On success the row moves to the top, for example
     * from position 3 to 0, with rows 0 to 2 shifting down to 1 to 3. If the update throws, only
     * the toast appears.
     */
    private void handleTopping(int position, CollectionBean bean)
    {
        //置顶排序
        try
        {
            CollectionBean updateBean = new CollectionBean();
            updateBean.setId(bean.getId());
            updateBean.setTitle(bean.getTitle());
            updateBean.setUrl(bean.getUrl());
            updateBean.setIconPath(bean.getIconPath());
            updateBean.setTopTime(System.currentTimeMillis());
            CollectionDao.getInstance().update(updateBean);
            mCollectionAdapter.removeAt(position);
            mCollectionAdapter.addData(0, bean);
            mCollectionAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Toast.makeText(CollectionActivity.this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Deletes by id in the DAO before removing the row, so a failed delete leaves the row in place
     * and shows a toast.
     */
    private void handleDel(int position,CollectionBean bean)
    {
        try
        {
            CollectionDao.getInstance().delete(bean.getId());
            mCollectionAdapter.removeAt(position);
            setClearVisible();
        }
        catch (Exception e)
        {
            Toast.makeText(CollectionActivity.this, getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Uses menu item 0 as the clear action, so menu_collection must hold at least one item. A
     * non-empty list shows and enables it, and an empty list hides and disables it.
     */
    private void setClearVisible()
    {
        if (mCollectionBeanList.size() > 0)
        {
            if (mMenu != null)
            {
                mMenu.getItem(0).setVisible(true);
                mMenu.getItem(0).setEnabled(true);
            }
        }
        else
        {
            if (mMenu != null)
            {
                mMenu.getItem(0).setVisible(false);
                mMenu.getItem(0).setEnabled(false);
            }
        }
    }
}
