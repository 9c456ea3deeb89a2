/*
 * Lists the child startup pages of the page given by "parentPageID", with that parent's title set
 * on every resume. A tapped row is handled in one of three ways. A row with children opens another
 * level of this same fragment, so nesting can go as deep as the data goes. A row marked
 * open-in-app shows StartupPageFragment. Any other row opens its link through an ACTION_VIEW
 * intent.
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
import hk.ralteto.schoolinkdev.adapters.StartupPageAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

/**
 * Startup sub page list fragment, lists the sub pages of a parent startup page
 */
public class StartupPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

  /* view */
  public ListView listView;

  /* variables */
  public StartupPage parentPage;
  /**
   * Holds the adapter's rows; onItemClick reads from it by position.
   */
  public List subPages;

  /* view lifecycle */
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    // The parent is used only for the title in onResume, which runs after this method.
    this.parentPage = StartupPage.findPage(args.getInt("parentPageID"));

    this.subPages = StartupPage.findSubPages(args.getInt("parentPageID"));
    this.listView.setAdapter(
      new StartupPageAdapter(getActivity(), this.subPages));
    this.listView.setOnItemClickListener(this);

  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The root view and list view are set up here, before onActivityCreated attaches the adapter
    // to listView.
    View rootView = inflater.inflate(R.layout.list_pages, null); //绑定到根view上的page list view
    this.listView = (ListView) rootView.findViewById(android.R.id.list); //获取listView
    return rootView;
  }

  @Override
  public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
    // The row position indexes subPages directly, since the adapter was built from that list.
    StartupPage pageRow = (StartupPage) subPages.get(i);
    //比本页page更下一级的page已存在,需要跳到子page
    if (StartupPage.findSubPages(pageRow.pageID).size() > 0) {
      Bundle args = new Bundle(); //获得bundle
      args.putInt("parentPageID", pageRow.pageID); //把子页面pageID加入bundle
      Fragment fragment = new StartupPageListFragment(); //跳转下一级目录
      fragment.setArguments(args);
      this.pushFragment(fragment);
    }
    else if (pageRow.openInApp) {  //如果没有子page且在应用内打开,跳转到启动page
      Bundle args = new Bundle();
      args.putInt("pageID", pageRow.pageID);
      Fragment fragment = new StartupPageFragment();
      fragment.setArguments(args);
      this.pushFragment(fragment);
    } else {
      // Used when the page has no children and is not opened in the app.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageRow.getPageLink())));
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The title is set again on each resume, so it comes back after a pushed child screen is
    // popped.
    this.setTitle(this.parentPage.getPageTitle());
  }
}
