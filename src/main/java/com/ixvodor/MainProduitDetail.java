/*
 * Shows one product, received as the serialized "produit" extra of the launching intent, and lets
 * the user browse its images, add it to the cart, order it, share it or save its picture. onCreate
 * runs a fixed order: bindViews, then loadProduit, then loadImages, then updatePanierBadge, then
 * setClickListeners. loadImages needs both the bound views and the product, so it must come after
 * the first two. The role of Session.personnel ("Commercial" or not) decides which image opens
 * first, which price and commission are shown and which order screen opens. The cart is the shared
 * static Session.paniers list, and the last bitmap delivered by Glide is kept in a field so the
 * share methods can write it to disk.
 */
package com.ixvodor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.ixvodor.model.Panier;
import com.ixvodor.model.Personnel;
import com.ixvodor.model.Produit;
import com.ixvodor.util.AppUtils;
import com.ixvodor.util.Session;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.StorageReference;

import common.helpers.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import android.graphics.BitmapFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;

/**
 * Also the date listener: onDateSet stores the picked date and chains into showTimePicker, which
 * writes the combined result to dateTimeText.
 */
public class MainProduitDetail extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    private TextView dateTimeText;
    /**
     * Hour and minute as built in showTimePicker, for example "14h30min".
     */
    private String selectedTime;
    /**
     * Numeric date from onDateSet as year-month-day with a 1-based month; showTimePicker reads it
     * to build its label.
     */
    private String selectedDate;
    /**
     * Country dial code set in bindViews; formatWhatsappLink prefixes it to the fallback numbers.
     */
    private String phoneCode;
    /**
     * Gallery entry created by shareImageQ on Q and later; onResume deletes it, and it is reset to
     * null at each share attempt.
     */
    private Uri mediaUri;
    /**
     * Set to "Others" by the share button; when it equals "Others", the share intent is wrapped in
     * a chooser instead of being started directly.
     */
    private String shareTarget;
    private FirebaseAuth auth;
    /**
     * Last image delivered by Glide, replaced at every image switch; it stays null until the first
     * load completes, which both share methods check before writing a file.
     */
    private Bitmap bitmap;

    private TextView nomText,prixText,descriptionText,promoPrixText,lienText,commissionText,panierCountText;
    private ImageView imageView,prevButton,nextButton;
    private ProgressBar progressBar;
    private RelativeLayout panierLayout;
    private Produit produit;
    /**
     * Set in onCreate; shareImageQ uses it as the Toast context in its error path.
     */
    public static MainProduitDetail instance;

    /**
     * Appends this product to the shared cart unless an entry with the same product name is
     * already there. Duplicates are detected by name only, so two distinct products with equal
     * names count as one. If Session.paniers is null nothing happens at all; bindViews creates the
     * list, so after onCreate it is non-null.
     */
    private void addToPanier(){
        // New cart entry built from the constant 1 and the current product.
        Panier panier = new Panier(1,produit);
        if (Session.paniers != null){
            boolean alreadyInCart = false;
            if (Session.paniers.size() > 0){
                for (Panier p:
                        Session.paniers) {
                    if (p.getProduit()
                            .getNom().equals(panier.getProduit().getNom())){
                        alreadyInCart = true;
                        break;
                    }
                }
            }
            if (alreadyInCart){// cet élément à déja été ajouté
                Helpers.messages.showMessage(getApplicationContext(), Helpers.messages.getRootView(this), "Ce produit est déja dans le panier");
            }else { // nouvell elément
                Session.paniers.add(panier);
                // The confirmation dialog and the badge refresh happen only on an actual
                // insertion, not when the duplicate message is shown.
                showAddConfirmation();
                updatePanierBadge();
            }
        }
    }
    /**
     * Shows the cart count badge with the list size, for example "3" after three additions. An
     * empty or null list leaves the badge visibility untouched, so this never hides it.
     */
    private void updatePanierBadge(){
        // mise à jour des produits dans le panier
        if (Session.paniers != null){
            if (Session.paniers.size() != 0){
                panierCountText.setText(Session.paniers.size() + "");
                panierLayout.setVisibility(View.VISIBLE);
            }
        }

    }
    /**
     * Saves the product picture locally and opens it in an image viewer chosen by the user. A
     * commercial gets getImage2, everyone else getImage, both read as Firebase Storage URLs. The
     * local name is the product name plus ".jpg", so an existing file with that name is opened
     * directly without any download. loadingDialog must already be created and shown, because
     * every branch dismisses it.
     */
    private void downloadImage() {
        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl(
                Session.personnel.getRole() != null && Session
                        .personnel.getRole().equals("Commercial")
                        ? produit.getImage2() : produit.getImage());
        File rootPath;
        // On Q and later the file lives in the app's own external pictures folder. Before Q it
        // goes to a public "Vitrine" folder at the root of external storage, created on demand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Calling getExternalFilesDir with the subpath creates that subfolder as a side
            // effect; the file itself is placed in the pictures folder returned on the next line.
            getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Vitrine");
            rootPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            rootPath = new File(Environment.getExternalStorageDirectory(), "Vitrine");
            if (!rootPath.exists()) {
                rootPath.mkdir();
            }
        }
        File localFile = new File(rootPath, (produit.getNom() + ".jpg"));
        // An existing local copy is reused as is, with no check that it matches the current remote
        // image.
        if (localFile.exists()) {
            loadingDialog.dismiss();
            Uri uri = Uri.fromFile(localFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent chooser = Intent.createChooser(intent, "Ouvrir avec");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // startActivity throws ActivityNotFoundException when no app accepts the intent;
                // the catch turns that into a toast.
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                loadingDialog.dismiss();
                Toast.makeText(MainProduitDetail.this, "Application introuvable...", Toast.LENGTH_SHORT).show();
            }
        } else {
            final File finalLocalFile = localFile;

            // getFile streams the remote object into localFile. The listeners below run once the
            // task finishes, after this method has already returned.
            final StorageTask downloadTask = storageRef.getFile(localFile);
            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                    loadingDialog.dismiss();
                    Toast.makeText(MainProduitDetail.this, "Enrégistrée dans la galerie avec succès", Toast.LENGTH_SHORT).show();

                    // Asks the media scanner to index the new file so it shows in the gallery on
                    // devices where the folder is public.
                    MediaScannerConnection.scanFile(MainProduitDetail.this, new String[]{finalLocalFile.getPath()}, new String[]{"image/jpeg"}, null);

                    Uri uri = Uri.fromFile(finalLocalFile);
                    // On Q and later the app's own folder is neither in the gallery nor readable by a
                    // viewer: a copy goes into the gallery, and the viewer opens that copy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            uri = AppUtils.saveBitmapToGallery(MainProduitDetail.this, BitmapFactory.decodeFile(finalLocalFile.getPath()), Bitmap.CompressFormat.JPEG, finalLocalFile.getName());
                        } catch (IOException e) {
                            Toast.makeText(MainProduitDetail.this, "Erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Grants the chosen viewer read access to a content Uri such as the one
                    // returned by saveBitmapToGallery.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, "Ouvrir avec");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        loadingDialog.dismiss();
                        Toast.makeText(MainProduitDetail.this, "Application introuvable...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Progress updates are received and ignored; the loading dialog stays indeterminate.
            downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                }
            });


            downloadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // On failure the dialog is closed and the storage error message is shown. A
                    // partially written local file is left where it is.
                    loadingDialog.dismiss();
                    Toast.makeText(MainProduitDetail.this, "Erreur: "+ e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Returns the order phone number for the wa.me link. A non-null number from the profile is
     * returned unchanged, with no dial code added. A null number is replaced by phoneCode plus a
     * fixed number chosen by the exact country string in Session.personnel.getPays(). A country
     * outside the listed seven leaves the result null.
     */
    private String formatWhatsappLink(String link){
        if (link == null){
            if (Session.personnel.getPays().equals("Togo")){
                link = phoneCode + "90000001";
            }else
            if (Session.personnel.getPays().equals("Benin")){
                link = phoneCode + "90000002";
            }else
            if (Session.personnel.getPays().equals("CoteDivoire")){
                link = phoneCode + "90000003";
            }else
            if (Session.personnel.getPays().equals("Mali")){
                link = phoneCode + "90000004";
            }else
            if (Session.personnel.getPays().equals("Senegal")){
                link = phoneCode + "900000005";
            }else
            if (Session.personnel.getPays().equals("BurkinaFaso")){
                link = phoneCode + "90000006";
            }else
            if (Session.personnel.getPays().equals("Niger")){
                link = phoneCode + "90000007";
            }
        }
        return link;
    }
    /**
     * Price text used in the share message: commercials see getPrixCom, others getPrix. longValue
     * turns the boxed number into a whole value before Helpers.tools.formatPrice formats it.
     */
    private String getPrixText(){
        String prix;
        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
            prix = Helpers.tools.formatPrice(produit.getPrixCom().longValue());
        }else{
            prix = Helpers.tools.formatPrice(produit.getPrix().longValue());
        }
        return prix;
    }
    /**
     * Reads the product from the intent extra. The product must carry at least one category, or
     * get(0) throws and onCreate fails.
     */
    private void loadProduit(){
        produit = (Produit) getIntent().getSerializableExtra("produit");
        String categorie = produit.getCategorie().get(0);
    }
    /**
     * Binds the views, tints the progress bar and prepares session state. The dial code comes from
     * the profile's origin when one is set, otherwise from its country. Session.paniers is created
     * here when null, which addToPanier relies on.
     */
    private void bindViews() {
        RecyclerView recycler_similaire = findViewById(R.id.recycler_similaire);
        nomText = findViewById(R.id.tv_nom);
        prixText = findViewById(R.id.tv_prix);
        imageView = findViewById(R.id.iv_image);
        commissionText = findViewById(R.id.tv_commission);
        descriptionText = findViewById(R.id.tv_description);
        promoPrixText = findViewById(R.id.tv_prix_promo);
        panierCountText = findViewById(R.id.tv_panier_count);
        panierLayout = findViewById(R.id.llay_panier);
        RecyclerView recycler_couleur = findViewById(R.id.recycler_couleur);
        RecyclerView recycler_taille = findViewById(R.id.recycler_taille);
        progressBar = findViewById(R.id.progress_bar);
        lienText = findViewById(R.id.tv_lien);
        prevButton = findViewById(R.id.iv_prev);
        nextButton = findViewById(R.id.iv_suiv);

        // MULTIPLY blends the grey into the spinner's drawable instead of replacing it.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.custumGrey), PorterDuff.Mode.MULTIPLY);

        Personnel user = Session.personnel;
        if (user != null && user.getOrigin() != null) {
            phoneCode = AppUtils.countryDialCode(Session.personnel.getOrigin());
        } else {
            phoneCode = AppUtils.countryDialCode(Session.personnel.getPays());
        }

        if (Session.paniers == null) {
            Session.paniers = new ArrayList<>();
        }
        List<Produit> produitDeluxs = new ArrayList<>();
        List<String> colors = new ArrayList<>();
        List<String> tailles = new ArrayList<>();

        // Kept so the order button can test getCurrentUser at click time.
        this.auth = FirebaseAuth.getInstance();
    }
    /**
     * Confirmation shown after an insertion into the cart. text2 closes the dialog and opens
     * MainPanier, and text3 only closes it. Touches outside the dialog are ignored, so the user
     * has to pick one of the two, or use the system back action.
     */
    private void showAddConfirmation() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View viewFinish = getLayoutInflater().inflate(R.layout.panier_add_confirmation, null);
        builder.setView(viewFinish);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();


        TextView text1 = viewFinish.findViewById(R.id.tv_text1);
        TextView text2 = viewFinish.findViewById(R.id.tv_text2);
        TextView text3 = viewFinish.findViewById(R.id.tv_text3);

        // The message is built from the product name, for example "<nom> ajouté au panier avec
        // succès".
        text1.setText(produit.getNom() + " ajouté au panier avec succès");

        text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startActivity(new Intent(getApplicationContext(), MainPanier.class));
            }
        });
        text3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Which image is on screen: 1 is getImage, 2 is getImage2, 3 is getImage3. The prev and next
     * handlers in loadImages read it to decide what to load.
     */
    private int imageIndex;
    /**
     * Loads the first image and sets up prev and next navigation, then fills the text fields. A
     * commercial starts on image 2 and can step 2 to 1, 2 to 3, 3 to 2 and 1 to 2. A client starts
     * on image 1 and only toggles between 1 and 3, never seeing image 2. Every Glide callback also
     * stores the bitmap for the share methods.
     */
    private void loadImages(){
        // Si c'est le commercial
        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                    .asBitmap();
            requestBuilder.load(produit.getImage2());
            requestBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    imageView.setImageBitmap(resource);
                    bitmap = resource;
                }
            });
            // The commercial always has a previous image, so prev starts visible; next appears
            // only when image 3 exists.
            imageIndex = 2;
            prevButton.setVisibility(View.VISIBLE);
            if (produit.getImage3() != null){
                nextButton.setVisibility(View.VISIBLE);
            }
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageIndex == 2){
                        // Clearing first keeps the old picture from staying on screen while the
                        // next one loads.
                        imageView.setImageResource(android.R.color.transparent);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                                .asBitmap();
                        requestBuilder.load(produit.getImage());
                        requestBuilder.into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                bitmap = resource;
                            }
                        });
                        imageIndex = 1;
                        nextButton.setVisibility(View.VISIBLE);
                        prevButton.setVisibility(View.GONE);
                    }else
                    if (imageIndex == 3){
                        imageView.setImageResource(android.R.color.transparent);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                                .asBitmap();
                        requestBuilder.load(produit.getImage2());
                        requestBuilder.into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                bitmap = resource;
                            }
                        });
                        imageIndex = 2;
                        nextButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going forward always leaves a previous image, so prev is shown before any
                    // load starts.
                    prevButton.setVisibility(View.VISIBLE);
                    if (imageIndex == 1){
                        imageView.setImageResource(android.R.color.transparent);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                                .asBitmap();
                        requestBuilder.load(produit.getImage2());
                        requestBuilder.into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                bitmap = resource;
                                // On cache si possible le bouton suivant
                                if (produit.getImage3() == null){
                                    nextButton.setVisibility(View.GONE);
                                }
                                // In this branch the index changes only when Glide delivers; a
                                // second tap before that still sees 1 and starts the same load
                                // again.
                                imageIndex = 2;
                            }
                        });
                    }else
                    if (imageIndex == 2){
                        imageView.setImageResource(android.R.color.transparent);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                                .asBitmap();
                        requestBuilder.load(produit.getImage3());
                        requestBuilder.into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                bitmap = resource;
                                nextButton.setVisibility(View.GONE);
                            }
                        });
                        // Unlike the step from 1, this step sets the index at once, before image 3
                        // has arrived.
                        imageIndex = 3;
                    }
                }
            });
        }else{
            // C'est le client
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                    .asBitmap();
            requestBuilder.load(produit.getImage());
            requestBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    imageView.setImageBitmap(resource);
                    bitmap = resource;
                }
            });
            // A client begins on the main image with prev hidden; next is shown only if image 3
            // exists, because it jumps straight there.
            imageIndex = 1;
            if (produit.getImage3() != null){
                nextButton.setVisibility(View.VISIBLE);
            }
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prev acts only from image 3. Since imageIndex becomes 3 only when the Glide
                    // callback runs, a tap before image 3 has loaded does nothing.
                    if (imageIndex == 3) {
                        imageView.setImageResource(android.R.color.transparent);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                                .asBitmap();
                        requestBuilder.load(produit.getImage());
                        requestBuilder.into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                bitmap = resource;
                            }
                        });
                        imageIndex = 1;
                        nextButton.setVisibility(View.VISIBLE);
                        prevButton.setVisibility(View.GONE);
                    }
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageIndex == 1){
                        imageView.setImageResource(android.R.color.transparent);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext())
                                .asBitmap();
                        requestBuilder.load(produit.getImage3());
                        requestBuilder.into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                bitmap = resource;
                                imageIndex = 3;
                            }
                        });
                        // The buttons switch right away, while imageIndex waits for the image to
                        // arrive.
                        nextButton.setVisibility(View.GONE);
                        prevButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        nomText.setText(produit.getNom().toUpperCase());
        // prix promo
        if (produit.getPromoCount() == null || produit.getPromoCount() == 0) {
            promoPrixText.setVisibility(View.GONE);
        }else{
            promoPrixText.setVisibility(View.VISIBLE);
            promoPrixText.setText(Helpers.tools.formatPrice(produit.getOldPrix().longValue()));
            promoPrixText.setPaintFlags(promoPrixText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // si le personnel est comercial
        if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")){
            findViewById(R.id.llay_commission).setVisibility(View.VISIBLE);
            commissionText.setText(Helpers.tools.formatPrice(produit.getCommission().longValue()));
            prixText.setText(Helpers.tools.formatPrice(produit.getPrixCom().longValue()));
            // on annule le prix en promo
            promoPrixText.setVisibility(View.GONE);
        }else{
            if (Session.personnel.getAffiliationCode() != null) {
                findViewById(R.id.llay_commission).setVisibility(View.VISIBLE);
                commissionText.setText("Commission affiliation: ");
                if (produit.getCommissionAffilier() != null){
                    commissionText.setText("Commission affiliation: " + Helpers.tools.formatPrice(produit.getCommissionAffilier().longValue()));
                }
                // on annule le prix en promo
                promoPrixText.setVisibility(View.GONE);
            }else{
                findViewById(R.id.llay_commission).setVisibility(View.GONE);
            }
            prixText.setText(Helpers.tools.formatPrice(produit.getPrix().longValue()));
        }
        descriptionText.setText(produit.getDescription());
        // lien
        if (produit.getVideo_lien() != null){
            findViewById(R.id.llay_lien).setVisibility(View.VISIBLE);
            lienText.setText(produit.getVideo_lien());
            lienText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(produit.getVideo_lien())));
                }
            });
        }
    }


    /**
     * Wires the static buttons: back, order, add to cart, open cart, share and download.
     */
    private void setClickListeners() {
        findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_commander).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ordering is allowed only when auth.getCurrentUser() returns non-null; otherwise the user is
                // asked to go back to the home screen first.
                if (auth.getCurrentUser() != null){
                    Intent intent;
                    if (Session.personnel.getRole() != null && Session.personnel.getRole().equals("Commercial")) {
                        intent = new Intent(getApplicationContext(), MainProduitCommande.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainProduitCommandeClient.class);
                    }
                    intent.putExtra("produit",produit);
                    startActivity(intent);
                }else{
                    Helpers.messages.showMessageAt(getApplicationContext(), view, "Veuillez retournez d'abord à  l'accueil pour vous connectez");
                }
            }
        });
        findViewById(R.id.iv_panier).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToPanier();
            }
        });
        findViewById(R.id.rl_panier).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helpers.tools.openActivity(MainProduitDetail.this, MainPanier.class);
            }
        });
        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareTarget = "Others";
                // From M on, shareImageQ is used because it performs the runtime
                // storage-permission check that only exists from that version; older versions use
                // shareImage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shareImageQ();
                } else {
                    shareImage();
                }
            }
        });
        // telechargement de l'image
        findViewById(R.id.iv_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without WRITE_EXTERNAL_STORAGE this only requests it with code 1. The download
                // starts only on a tap made while the permission is already held.
                int permissionCheck = ContextCompat.checkSelfPermission(MainProduitDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(MainProduitDetail.this, permissions ,1);
                } else {
                    // permission was previously granted; or legacy device
                    loadingDialog = Helpers.messages.createProgressDialog(MainProduitDetail.this, "Veuillez patientez...");
                    loadingDialog.show();
                    downloadImage();
                }
            }
        });
    }
    /**
     * Progress dialog shown during downloadImage; it is created by the download button.
     */
    private AlertDialog loadingDialog;
    /**
     * Share path used before M. It writes the current bitmap as a quality-100 JPEG to the app's
     * pictures/Vitrine/<nom>.jpg, then sends an ACTION_SEND with that file's Uri. The text holds
     * the name, the price from getPrixText, the description and a wa.me order link. While bitmap
     * is still null it only shows a loading toast and shares nothing.
     */
    private void shareImage() {

        File rootPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Vitrine");
        if (!rootPath.exists()) {
            rootPath.mkdir();
        }
        // The first call created the Vitrine subfolder; this call returns its parent, and the path
        // below appends "/Vitrine/" by hand.
        rootPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File localFile = new File(rootPath + "/Vitrine/" + produit.getNom() + ".jpg");
        if (bitmap == null){
            Toast.makeText(this, "Chargement de l'image en cours...", Toast.LENGTH_LONG).show();
        }else{
            try {
                localFile.createNewFile();
                FileOutputStream ostream = new FileOutputStream(localFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                ostream.close();
            } catch (IOException e) {
                // A write failure is reported, but the intent is still sent with the file Uri.
                Toast.makeText(this, "Erreur: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            String linkOrIgore = "\n\nPasser votre commande au: https://wa.me/" + formatWhatsappLink(Session.personnel.getPhone());
            intent.putExtra(Intent.EXTRA_TEXT, produit.getNom() + "\nPrix: " + getPrixText() + "\nDescription: " + produit.getDescription() + linkOrIgore);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(localFile));

            try{
                // "Others" goes through a chooser; any other target starts the intent directly.
                // Any launch error becomes the missing-app toast.
                if (shareTarget.equals("Others")) {
                    intent = Intent.createChooser(intent, "Partager sur:");
                }
                startActivity(intent);
            }catch (Exception e) {
                Toast.makeText(this, "Assurez vous d'avoir installer l'application du reseau séléctionné...", Toast.LENGTH_LONG).show();
            }
        }
    }
    /*********Partager une image pour SDKVersion>=Marshmallow********/
    private void shareImageQ() {
        int permissionCheck = ContextCompat.checkSelfPermission(MainProduitDetail.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(MainProduitDetail.this, permissions ,1);
        } else {
            // permission was previously granted; or legacy device
            mediaUri = null;

            File file = null;
            File dir = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // On Q this file is only a placeholder; the stream sent is mediaUri, not this
                // path.
                file = new File(dir, produit.getNom());
            } else {
                dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/Vitrine/");
                file = new File(dir, produit.getNom() + ".jpg");
                if (!dir.exists()) {
                    file.mkdir();
                }
            }

            if (bitmap == null) {
                Toast.makeText(this, "Patientez...", Toast.LENGTH_LONG).show();
            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaUri = AppUtils.saveBitmapToGallery(this, bitmap, Bitmap.CompressFormat.JPEG, produit.getNom() + ".jpg");
                    } else {
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                    }
                } catch (IOException e) {
                    Toast.makeText(instance, "erreur: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                String linkOrIgore = "\n\nPasser votre commande au: https://wa.me/" + formatWhatsappLink(Session.personnel.getPhone());
                intent.putExtra(Intent.EXTRA_TEXT, produit.getNom() + "\nPrix: " + getPrixText() + "\nDescription: " + produit.getDescription() + linkOrIgore);

                // autorise le partage d'une Uri file:// sur les versions récentes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? mediaUri : Uri.fromFile(file));
                try {
                    if (shareTarget.equals("Others")) {
                        intent = Intent.createChooser(intent, "Partager sur:");
                        startActivity(intent);
                    } else {
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Assurez vous d'avoir installer l'application du reseau séléctionné...", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Opens a 24-hour time picker preset to 12:00. The result is stored without zero padding, so 9
     * and 5 give "9h5min". The label shows Helpers.dates.formatDate(selectedDate) followed by that
     * time, which is why onDateSet must set selectedDate before calling this.
     */
    private void showTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                String hour_of_day = hourOfDay + "h" + minute + "min";
                selectedTime = hour_of_day;
                dateTimeText.setText(Helpers.dates.formatDate(selectedDate) + ": " + hour_of_day);
            }
        }, 12, 00, true);
        timePickerDialog.show();
    }
    /**
     * Publishes instance, tints the status bar and loads the personnel profile from preferences.
     * The profile is loaded before bindViews and loadImages because both read Session.personnel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_produit_detail);

        instance = this;
        AppUtils.tintStatusBar(this, getWindow(), R.color.custumGreyDark);
        AppUtils.loadPersonnelFromPrefs(this);
        bindViews();
        loadProduit();
        loadImages();
        updatePanierBadge();
        setClickListeners();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int date) {
        String monthString = month == 0 ? "Janvier" : month == 1 ? "Février" : month == 2 ? "Mars" : month == 3 ? "Avril" : month == 4 ? "Mai" : month == 5 ? "Juin" : month == 6 ? "Juillet" : month == 7 ? "Août" : month == 8 ? "Septembre" : month == 9 ? "Octobre" : month == 10 ? "Novembre" : (month == 11 ? "Decembre" : "");
        selectedDate = (year + "-" + (month + 1) + "-" + date);
        String selectedDate = (date + " " + monthString + " " + year);
        showTimePicker();
    }

    /**
     * Refreshes the cart badge so items added from other screens show on return. It then deletes
     * the gallery copy created by shareImageQ. When mediaUri is null, as before any share on Q,
     * delete throws and the empty catch ignores it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updatePanierBadge();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, produit.getNom() + ".jpg");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            getContentResolver().delete(mediaUri, null, null);
        } catch (Exception e) {
        }
    }
}
