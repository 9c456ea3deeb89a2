/*
 * Top-level list of public pages, taken from every page returned by findAllPages(true), drawn over
 * the app background. The list view is found once the view exists and is filled when the activity
 * is created. Tapping a page drills down the same way the sub-page list does: pages with children
 * open PageListFragment, pages marked open-in-app open PagesFragment, and all other pages open
 * their link outside the app.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.PagesAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

/**
 * Public page fragment
 */
public class PublicPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

  public ListView listView;
  public List pages;

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The list view is taken from the view returned by onCreateView; it must be set here because
    // onActivityCreated uses it next.
    this.listView = (ListView) view.findViewById(android.R.id.list);
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The list is kept in a field because onItemClick looks up the tapped row by position in this
    // same list.
    this.pages = Pages.findAllPages(true);
    PagesAdapter pagesAdapter = new PagesAdapter(getActivity(), this.pages); //pagesAdapter，找出所有的pages
    this.listView.setAdapter(pagesAdapter);
    this.listView.setOnItemClickListener(this); //成功设置page数据到listview
    UIHelpers.setAppBackground(getActivity(), this.listView); //listView设置背景
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.list_pages, null);
  }

  @Override
  public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
    Pages pageRow = (Pages) this.pages.get(i);
    // Child pages are checked for at tap time, and the tapped page's ID becomes the parentPageID
    // of the next list.
    if (Pages.findSubPages(pageRow.pageID).size() > 0) //用PageRow的pageID（PageListFragment的parentPageID）查找下一级页面
    {
      Fragment fragment = new PageListFragment();
      Bundle args = new Bundle();
      args.putInt("parentPageID", pageRow.pageID);
      fragment.setArguments(args); //参数加入PageListFragment
      this.pushFragment(fragment);
    }
    else if (pageRow.openInApp) //到PagesFragment
    {
      Fragment fragment = new PagesFragment();
      Bundle args = new Bundle();
      args.putInt("pageID", pageRow.pageID);
      fragment.setArguments(args);
      this.pushFragment(fragment);
    } else { //否则直接打开pageRow的link
      // This covers a page that has no children and is not marked open-in-app.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageRow.getPageLink())));
    }
  }
}
