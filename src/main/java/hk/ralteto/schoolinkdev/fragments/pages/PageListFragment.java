/*
 * Lists the child pages of the page whose ID is passed as "parentPageID", and uses the parent's
 * title as the screen title. Tapping a row drills down in one of three ways. A row that has its
 * own children opens another instance of this fragment. A row marked to open in the app opens
 * PagesFragment. Any other row opens its link in an external viewer.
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
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

/**
 * Sub page list fragment, lists the sub pages of a parent page
 */
public class PageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

  /* view */
  public ListView listView;

  /* variables */
  public Pages parentPage;
  /**
   * The rows the adapter shows; onItemClick indexes this same list, so row positions match list
   * positions.
   */
  public List subPages;

  /* view lifecyle */

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    // The parent page is kept only for its title, which onResume applies.
    this.parentPage = Pages.findPage(getArguments().getInt("parentPageID"));

    //根据传递过来的parentPage找到数据库中subPages
    this.subPages = Pages.findSubPages(args.getInt("parentPageID"));
    PagesAdapter pagesAdapter = new PagesAdapter(getActivity(), this.subPages); //设定pageAdapter
    this.listView.setAdapter(pagesAdapter);
    this.listView.setOnItemClickListener(this); //为listView设置item监听器
  }

  /**
   * 该方法会在每个Fragment 首次绘制其UI时调用。Fragment 如果希望显示UI，它必须从该方法返回一个View，该View是Fragment 的根视图。如果Fragment不提供UI也可以返回Null
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // onCreateView runs before onActivityCreated, so listView is already set when the adapter is
    // attached.
    View rootView = inflater.inflate(R.layout.list_pages, null); //绑定到根view上的page list view
    this.listView = (ListView) rootView.findViewById(android.R.id.list); //获取listView
    return rootView;
  }

  @Override
  public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
    // The tapped position maps directly into subPages because the adapter was built from that
    // list.
    Pages pageRow = (Pages) subPages.get(i); //从subPages中获取位置i的pageRow
    // Child pages are counted again at tap time rather than cached, so any row with at least one
    // child goes one level deeper.
    if (Pages.findSubPages(pageRow.pageID).size() > 0) //根据该pageRow的pageID从数据库中获取subPage，并如果list的size大于0，就跳转到新的PageListFragment显示子页面
    {
      Bundle args = new Bundle();
      args.putInt("parentPageID", pageRow.pageID); //获取Fragment的bundle,设置pageID
      Fragment fragment = new PageListFragment();
      fragment.setArguments(args); //把参数加入fragment
      this.pushFragment(fragment); //跳转到Fragment
    }
    else if (pageRow.openInApp) //如果该pageRow的openInApp属性为true
    {
      Bundle args = new Bundle();
      args.putInt("pageID", pageRow.pageID);
      Fragment fragment = new PagesFragment();
      fragment.setArguments(args); //pageRow的PageID加入到PagesFragment
      this.pushFragment(fragment);
    } else {
      // Only rows with no children that are not marked open-in-app reach this branch; their link
      // is handed to whatever app handles an ACTION_VIEW intent.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageRow.getPageLink())));
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The title is set on each resume, so it comes back after a pushed child screen is popped.
    this.setTitle(this.parentPage.getPageTitle());
  }
}
