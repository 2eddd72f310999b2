/*
 * Glide-backed ImageView extensions that load a URL with a crop shape and a fallback drawable:
 * head images in a circle with a gender default, plain center-crop images, circles and rounded
 * rectangles. Each family's resource-id overload resolves ids to a Drawable or a pixel radius and
 * delegates to the overload that builds the Glide request.
 */
package com.telrilio.parent.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.telrilio.parent.R
import com.telrilio.parent.module.user.Gender
import com.telrilio.parent.module.user.bean.Child

fun ImageView.loadHeadImg(child: Child?) {
    // A null child passes a null URL, so Glide falls back to the error drawable, which here is the
    // gender default head.
    loadHeadImg(child?.avatarUrl, Gender.parse(child?.gender))
}

fun ImageView.loadHeadImg(url: String?, gender: Gender) {
    val defaultHead = getHeadPlaceholder(gender)
    // An image already shown in the view becomes the placeholder, so reloading does not flash back
    // to the default head; failures still show the gender default.
    Glide.with(this)
        .load(url)
        .apply(
            RequestOptions()
                .transform(CircleCrop())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .run { if (drawable == null) placeholder(defaultHead) else placeholder(drawable) }
                .error(defaultHead)
                .dontAnimate()
        )
        .into(this)
}


fun getHeadPlaceholder(gender: Gender): Int {
    // Only WOMAN picks the female drawable; any other value gets the male one.
    return when (gender) {
        Gender.WOMAN -> R.drawable.ic_student_female
        else -> R.drawable.ic_student_male
    }
}

fun ImageView.loadImage(url: String?, placeholderId: Int) {
    loadImage(url, getPlaceholderDrawable(context, placeholderId))
}

fun ImageView.loadImage(url: String?, placeholderDrawable: Drawable? = null) {
    val options = RequestOptions().transform(CenterCrop())
    // Without a drawable, no placeholder or error image is set.
    placeholderDrawable?.let {
        options.placeholder(placeholderDrawable).error(placeholderDrawable)
    }

    Glide.with(this).load(url).apply(options).into(this)
}

fun ImageView.loadCircle(url: String?, placeholderId: Int = R.drawable.ic_placeholder_circle) {
    loadCircle(url, getPlaceholderDrawable(context, placeholderId))
}

fun ImageView.loadCircle(url: String?, placeholderDrawable: Drawable?) {
    val options = RequestOptions().transform(CenterCrop())
    placeholderDrawable?.let {
        options.placeholder(placeholderDrawable).error(placeholderDrawable)
    }
    // This later transform replaces the CenterCrop set above and applies center crop and then
    // circle crop.
    Glide.with(this).load(url).apply(options.transform(CenterCrop(), CircleCrop())).into(this)
}

fun ImageView.loadSimpleRound(url: String?, @DimenRes cornerRadiusRes: Int) {
    // Pixels are needed for the gray placeholder, while the resource id itself goes to loadRound,
    // which converts it again for the image corners.
    val cornerRadius = context.resources.getDimension(cornerRadiusRes).toInt()
    loadRound(
        url,
        createRoundPlaceholder(ContextCompat.getColor(context, R.color.gray), cornerRadius),
        cornerRadiusRes
    )
}

// cornerRadius is already in pixels
fun ImageView.loadSimpleRoundImage(url: String?, cornerRadius: Int) {
    loadRoundImage(
        url,
        createRoundPlaceholder(ContextCompat.getColor(context, R.color.gray), cornerRadius),
        cornerRadius
    )
}

fun getPlaceholderDrawable(context: Context, @DrawableRes placeholderId: Int?): Drawable? {
    // A null id gives no drawable, which the Drawable overloads treat as no placeholder.
    placeholderId?.let {
        return ContextCompat.getDrawable(context, placeholderId)
    }
    return null
}

// loadRound takes the radius as a dimension resource, loadRoundImage as pixels
fun ImageView.loadRound(url: String?, @DrawableRes placeholderId: Int, @DimenRes roundRadius: Int) {
    // getDimension gives float pixels and toInt truncates, so a radius resolving to 10.5 px
    // becomes 10.
    loadRoundImage(url, placeholderId, context.resources.getDimension(roundRadius).toInt())
}

fun ImageView.loadRoundImage(
    url: String?,
    @DrawableRes placeholderId: Int,
    roundRadius: Int
) {
    loadRoundImage(url, getPlaceholderDrawable(context, placeholderId), roundRadius)
}


fun ImageView.loadRound(url: String?, placeholderDrawable: Drawable?, @DimenRes roundRadius: Int) {
    loadRoundImage(url, placeholderDrawable, context.resources.getDimension(roundRadius).toInt())
}


fun ImageView.loadRoundImage(url: String?, placeholderDrawable: Drawable?, roundRadius: Int) {
    val options = RequestOptions()
    placeholderDrawable?.let {
        options.placeholder(placeholderDrawable).error(placeholderDrawable)
    }
    // Corners are cut after CenterCrop, so the pixel radius applies to the cropped bitmap.
    val corners = RoundedCorners(roundRadius)
    Glide.with(context)
        .load(url)
        .apply(options.transform(CenterCrop(), corners))
        .into(this)
}

/**
 * Solid rectangle in the given color with corners of cornerRadius pixels, matching the rounded
 * image it stands in for.
 */
fun createRoundPlaceholder(colorInt: Int, cornerRadius: Int): Drawable {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.setColor(colorInt)
    gradientDrawable.shape = GradientDrawable.RECTANGLE
    gradientDrawable.cornerRadius = cornerRadius.toFloat()
    return gradientDrawable
}
