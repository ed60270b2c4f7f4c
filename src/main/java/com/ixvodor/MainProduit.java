/*
 * Shows the products of the current user's country as a two-column staggered grid, paged from
 * Firestore with the newest first, and offers a search dialog with its own paged grid of products
 * whose "nom_search" array holds the lowercased query. onCreateView loads the saved personnel into
 * Session, then sets up views, then wires the search button, then starts the main list; the list
 * needs both the Firestore instance and Session.personnel, so the order matters. Both grids bind a
 * product the same way: the price and a third text line depend on the role, the affiliation code
 * and the promo count, and a tap opens MainProduitDetail with the product. Beside each paging
 * adapter, a separate one-shot get() of the same query detects an empty result.
 */
package com.ixvodor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.paging.PagedList;

import com.google.android.gms.tasks.OnSuccessListener;

import com.ixvodor.holder.PromoViewHolder;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import common.helpers.Helpers;
import androidx.fragment.app.Fragment;
import com.bumptech.glide.Glide;

public class MainProduit extends Fragment {

    private View rootView;
    private RecyclerView productRecycler;
    private AlertDialog loadingDialog;
    private FirebaseFirestore firestore;
    private RecyclerView searchRecycler;
    private View searchView;
    // The live adapters, stopped when a new search replaces the search one and when the view is destroyed.
    private FirestorePagingAdapter<Produit, PromoViewHolder> productAdapter;
    private FirestorePagingAdapter<Produit, PromoViewHolder> searchAdapter;

    /**
     * Must run before loadProducts or searchProducts, since both build their queries from the
     * firestore field.
     */
    private void initViews() {
        productRecycler = rootView.findViewById(R.id.recycler_produit);
        firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Each call builds a new dialog and overwrites searchView and searchRecycler, so
     * searchProducts and handleSearchResult always work on the most recently opened dialog.
     */
    private void showSearchDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.AppTheme_NoActionBar);
        searchView = getActivity().getLayoutInflater().inflate(R.layout.dialog_search, null);
        builder.setView(searchView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        searchRecycler = searchView.findViewById(R.id.recycler_search);
        EditText searchText = searchView.findViewById(R.id.et_search);

        searchView.findViewById(R.id.iv_backButton).setOnClickListener(v -> dialog.dismiss());
        searchView.findViewById(R.id.iv_search).setOnClickListener(v -> {
            String query = searchText.getText().toString();
            // An empty field does nothing and shows no loading dialog; a query of only spaces is
            // not empty and is searched.
            if (!TextUtils.isEmpty(query)) {
                // Stored in a field so handleSearchResult can dismiss it when the one-shot query
                // succeeds or fails.
                loadingDialog = Helpers.messages.createProgressDialog(getContext(), "Chargement");
                loadingDialog.show();
                searchProducts(query);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void setupSearchButton() {
        rootView.findViewById(R.id.iv_search).setOnClickListener(v -> showSearchDialog());
    }

    /**
     * A one-shot fetch of the same query, separate from the paging adapter; only an empty result
     * acts, hiding the bottom progress bar that would otherwise go away on the first bind and
     * showing a toast.
     */
    private void checkEmptyProducts(Query query) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                if (queryDocumentSnapshots.isEmpty()) {
                    rootView.findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Aucun produit...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * On success with no match it shows the iv_empty marker, which each bind of a search row hides
     * again; on both success and failure it closes the loading dialog opened by the search button.
     */
    private void handleSearchResult(Query query) {
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                if (queryDocumentSnapshots.isEmpty()) {
                    searchView.findViewById(R.id.iv_empty).setVisibility(View.VISIBLE);
                }
                loadingDialog.dismiss();
            }
        }).addOnFailureListener(e -> {
            loadingDialog.dismiss();
            Toast.makeText(getContext(), "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    private void loadProducts() {
        // The path is the collection named by the user's country, its "Produit" document, then the
        // "Collection" subcollection, newest timestamp first.
        Query query = firestore
                .collection(Session.personnel.getPays()).document("Produit").collection("Collection")
                .orderBy("timestamp", Query.Direction.DESCENDING);

        // Runs next to the adapter rather than before it, so the empty check and the first page
        // load at the same time.
        checkEmptyProducts(query);

        // Pages of 20 items, with a first load of 20 and placeholders enabled.
        PagedList.Config.Builder config = new PagedList.Config.Builder();
        config.setInitialLoadSizeHint(20);
        config.setPageSize(20);
        config.setEnablePlaceholders(true);

        FirestorePagingOptions.Builder<Produit> optionsBuilder = new FirestorePagingOptions.Builder<>();
        optionsBuilder.setQuery(query, config.build(), Produit.class);
        FirestorePagingOptions<Produit> options = optionsBuilder.build();

        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {

            @Override
            protected void onBindViewHolder(PromoViewHolder holder, int position, Produit produit) {

                // With role "Commercial", text2 shows getPrixCom and text3 a commission badge. Any
                // other role, or no role, shows getPrix in text2. Then an affiliation code gives
                // the commission badge, a promo gives the percentage icon and a struck-through old
                // price, and otherwise both are hidden.
                if (Session.personnel.getRole() != null) {
                    if (Session.personnel.getRole().equals("Commercial")) {

                        holder.text3.setVisibility(View.VISIBLE);
                        String text = "Commission: " + Helpers.tools.formatPrice(produit.getCommission());
                        holder.text3.setText(text);
                        holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                        holder.text3.setPadding(10, 5, 5, 5);

                        holder.text2.setText(Helpers.tools.formatPrice(produit.getPrixCom()));
                    } else {
                        holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));

                        if (Session.personnel.getAffiliationCode() != null) {
                            holder.text3.setVisibility(View.VISIBLE);
                            String text = "Commission: " + Helpers.tools.formatPrice(produit.getCommission());
                            holder.text3.setText(text);
                            holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                            holder.text3.setPadding(10, 5, 5, 5);

                        } else {
                            // The null test comes first because comparing a null Integer with 0
                            // would unbox it and throw; for example, a promoCount of 15 shows
                            // "15%" and the old price struck through.
                            if (produit.getPromoCount() != null && produit.getPromoCount() != 0) {
                                holder.promoIconLayout.setVisibility(View.VISIBLE);
                                holder.promoCountText.setText(produit.getPromoCount() + "%");
                                holder.text3.setVisibility(View.VISIBLE);
                                holder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                                // OR-ing keeps the existing paint flags and adds the
                                // strike-through.
                                holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                holder.promoIconLayout.setVisibility(View.GONE);
                                holder.text3.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    // Same branching as the non-Commercial role above, used when the session has
                    // no role at all.
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));

                    if (Session.personnel.getAffiliationCode() != null) {
                        holder.text3.setVisibility(View.VISIBLE);
                        String text = "Commission: " + Helpers.tools.formatPrice(produit.getCommission());
                        holder.text3.setText(text);
                        holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                        holder.text3.setPadding(10, 5, 5, 5);

                    } else {
                        if (produit.getPromoCount() != null && produit.getPromoCount() != 0) {
                            holder.promoIconLayout.setVisibility(View.VISIBLE);
                            holder.promoCountText.setText(produit.getPromoCount() + "%");
                            holder.text3.setVisibility(View.VISIBLE);
                            holder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                            holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            holder.promoIconLayout.setVisibility(View.GONE);
                            holder.text3.setVisibility(View.GONE);
                        }
                    }
                }

                // The thumbnail is loaded with the fragment's context, so the fragment must be
                // attached while rows bind.
                Glide.with(MainProduit.this.getContext()).load(produit.getThumb()).into(holder.imageView);

                holder.text1.setText(produit.getNom());


                holder.clickLayout.setOnClickListener(v -> {

                    Intent i = new Intent(MainProduit.this.getContext(), MainProduitDetail.class);
                    // The bound product travels to the detail screen as an extra under the key
                    // "produit".
                    i.putExtra("produit", produit);
                    MainProduit.this.startActivity(i);
                });

                // The first bound row hides the bottom progress bar; later binds set it to GONE
                // again with no visible change.
                rootView.findViewById(R.id.progress_bar_bottom).setVisibility(View.GONE);
            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(MainProduit.this.getContext()).inflate(R.layout.ligne_produit, viewGroup, false);
                return new PromoViewHolder(view);
            }
        };

        productRecycler.setHasFixedSize(false);
        // Two staggered vertical columns, so cells of different heights pack without gaps.
        productRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        productRecycler.setAdapter(adapter);
        adapter.startListening();
        // Kept in a field so onDestroyView can stop it.
        productAdapter = adapter;
    }

    private void searchProducts(String query) {
        // whereArrayContains matches only an element equal to the whole lowercased query; for
        // example "Frigo" becomes "frigo" and matches an array holding "frigo", but not one
        // holding only "frigos".
        Query dbQuery = firestore
                .collection(Session.personnel.getPays()).document("Produit").collection("Collection")
                .whereArrayContains("nom_search", query.toLowerCase());

        // Issued before the adapter starts, so the empty marker and the loading dialog follow
        // their own fetch rather than the paging.
        handleSearchResult(dbQuery);

        PagedList.Config.Builder config = new PagedList.Config.Builder();
        config.setInitialLoadSizeHint(20);
        config.setPageSize(20);
        config.setEnablePlaceholders(true);

        FirestorePagingOptions.Builder<Produit> optionsBuilder = new FirestorePagingOptions.Builder<>();
        optionsBuilder.setQuery(dbQuery, config.build(), Produit.class);
        FirestorePagingOptions<Produit> options = optionsBuilder.build();

        FirestorePagingAdapter<Produit, PromoViewHolder> adapter = new FirestorePagingAdapter<Produit, PromoViewHolder>(options) {

            @Override
            protected void onBindViewHolder(PromoViewHolder holder, int position, Produit produit) {

                if (Session.personnel.getRole() != null) {
                    if (Session.personnel.getRole().equals("Commercial")) {

                        holder.text3.setVisibility(View.VISIBLE);
                        String text = "Commission: " + Helpers.tools.formatPrice(produit.getCommission());
                        holder.text3.setText(text);
                        holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                        holder.text3.setPadding(10, 5, 5, 5);


                        // The bind rules are the same as in loadProducts, so a product looks the
                        // same in both grids.
                        holder.text2.setText(Helpers.tools.formatPrice(produit.getPrixCom()));


                    } else {
                        holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));

                        if (Session.personnel.getAffiliationCode() != null) {
                            holder.text3.setVisibility(View.VISIBLE);
                            String text = "Commission: " + Helpers.tools.formatPrice(produit.getCommission());
                            holder.text3.setText(text);
                            holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                            holder.text3.setPadding(10, 5, 5, 5);

                        } else {
                            if (produit.getPromoCount() != null && produit.getPromoCount() != 0) {
                                holder.promoIconLayout.setVisibility(View.VISIBLE);
                                holder.promoCountText.setText(produit.getPromoCount() + "%");
                                holder.text3.setVisibility(View.VISIBLE);
                                holder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                                holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            } else {
                                holder.promoIconLayout.setVisibility(View.GONE);
                                holder.text3.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    holder.text2.setText(Helpers.tools.formatPrice(produit.getPrix()));

                    if (Session.personnel.getAffiliationCode() != null) {
                        holder.text3.setVisibility(View.VISIBLE);
                        String text = "Commission: " + Helpers.tools.formatPrice(produit.getCommission());
                        holder.text3.setText(text);
                        holder.text3.setBackgroundResource(R.drawable.dw_background_stroke3);
                        holder.text3.setPadding(10, 5, 5, 5);

                    } else {
                        if (produit.getPromoCount() != null && produit.getPromoCount() != 0) {
                            holder.promoIconLayout.setVisibility(View.VISIBLE);
                            holder.promoCountText.setText(produit.getPromoCount() + "%");
                            holder.text3.setVisibility(View.VISIBLE);
                            holder.text3.setText(Helpers.tools.formatPrice(produit.getOldPrix()));
                            holder.text3.setPaintFlags(holder.text3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            holder.promoIconLayout.setVisibility(View.GONE);
                            holder.text3.setVisibility(View.GONE);
                        }
                    }
                }

                Glide.with(MainProduit.this.getContext()).load(produit.getThumb()).into(holder.imageView);

                holder.text1.setText(produit.getNom());


                holder.clickLayout.setOnClickListener(v -> {

                    Intent i = new Intent(MainProduit.this.getContext(), MainProduitDetail.class);
                    i.putExtra("produit", produit);
                    MainProduit.this.startActivity(i);
                });

                // Any bound row proves there are results, so the empty marker from
                // handleSearchResult is hidden.
                searchView.findViewById(R.id.iv_empty).setVisibility(View.GONE);
            }

            @Override
            public PromoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(MainProduit.this.getContext()).inflate(R.layout.ligne_produit, viewGroup, false);
                return new PromoViewHolder(view);
            }
        };

        searchRecycler.setHasFixedSize(false);
        // A plain two-column grid, unlike the staggered main list.
        searchRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        searchRecycler.setAdapter(adapter);
        // The previous search adapter is stopped before it is replaced, so only the latest search
        // keeps listening.
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        searchAdapter = adapter;
        adapter.startListening();
    }

    @Override
    public void onDestroyView() {
        // The search adapter is stopped only if a search has run, since it stays null until then.
        productAdapter.stopListening();
        if (searchAdapter != null) {
            searchAdapter.stopListening();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_produit, container, false);

        // Session.personnel must be filled before loadProducts, which reads the country from it
        // for the query path.
        AppUtils.loadPersonnelFromPrefs(getContext());
        initViews();
        setupSearchButton();
        loadProducts();

        return rootView;
    }
}
