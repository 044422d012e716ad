/*
 * Maps each brand icon name to one drawable resource by wrapping its R.drawable id in a
 * TriptzBrandIcon, grouped by app area, and gathers icons into the list all. The object is created
 * on first access, so every property is built once, in declaration order, and shared by all
 * callers. Screens pick icons by property name, while code that walks a set of icons reads all
 * instead. Each id comes from the generated R class, so renaming or deleting a drawable file
 * breaks compilation here rather than at run time.
 */
package com.talnovik.triptz.ui.brand

import com.talnovik.triptz.R

/**
 * A Kotlin object, so there is a single instance and no constructor to call; the properties are
 * read-only vals and cannot be replaced at run time.
 */
object TriptzBrandIcons {
    // 底部导航与首页核心入口
    val Home = TriptzBrandIcon(R.drawable.tz_brand_icon_home)
    /**
     * Selected states are separate entries with their own drawable, so a caller showing a selected
     * tab must choose HomeSelected, TripSelected, GuideSelected or ProfileSelected itself.
     * Discover, Publish, Search and Messages have no selected variant here.
     */
    val HomeSelected = TriptzBrandIcon(R.drawable.tz_brand_icon_home_selected)
    val Discover = TriptzBrandIcon(R.drawable.tz_brand_icon_discover)
    val Trip = TriptzBrandIcon(R.drawable.tz_brand_icon_trip)
    val TripSelected = TriptzBrandIcon(R.drawable.tz_brand_icon_trip_selected)
    val Guide = TriptzBrandIcon(R.drawable.tz_brand_icon_guide)
    val GuideSelected = TriptzBrandIcon(R.drawable.tz_brand_icon_guide_selected)
    val Profile = TriptzBrandIcon(R.drawable.tz_brand_icon_profile)
    val ProfileSelected = TriptzBrandIcon(R.drawable.tz_brand_icon_profile_selected)
    val Publish = TriptzBrandIcon(R.drawable.tz_brand_icon_publish)
    val Search = TriptzBrandIcon(R.drawable.tz_brand_icon_search)
    val Messages = TriptzBrandIcon(R.drawable.tz_brand_icon_messages)

    // 行程核心
    val Map = TriptzBrandIcon(R.drawable.tz_brand_icon_map)
    val Route = TriptzBrandIcon(R.drawable.tz_brand_icon_route)
    val Pin = TriptzBrandIcon(R.drawable.tz_brand_icon_pin)
    val Compass = TriptzBrandIcon(R.drawable.tz_brand_icon_compass)
    val Calendar = TriptzBrandIcon(R.drawable.tz_brand_icon_calendar)
    val Itinerary = TriptzBrandIcon(R.drawable.tz_brand_icon_itinerary)
    val Transport = TriptzBrandIcon(R.drawable.tz_brand_icon_transport)
    val Hotel = TriptzBrandIcon(R.drawable.tz_brand_icon_hotel)
    val Food = TriptzBrandIcon(R.drawable.tz_brand_icon_food)
    val Backpack = TriptzBrandIcon(R.drawable.tz_brand_icon_backpack)
    val Checklist = TriptzBrandIcon(R.drawable.tz_brand_icon_checklist)

    // 记录、灵感、预算
    val Archive = TriptzBrandIcon(R.drawable.tz_brand_icon_archive)
    val Budget = TriptzBrandIcon(R.drawable.tz_brand_icon_budget)
    val Bill = TriptzBrandIcon(R.drawable.tz_brand_icon_bill)
    val SplitBill = TriptzBrandIcon(R.drawable.tz_brand_icon_split_bill)
    val Clock = TriptzBrandIcon(R.drawable.tz_brand_icon_clock)

    // 媒体、内容与互动
    val Article = TriptzBrandIcon(R.drawable.tz_brand_icon_article)
    val Photo = TriptzBrandIcon(R.drawable.tz_brand_icon_photo)
    val Heart = TriptzBrandIcon(R.drawable.tz_brand_icon_heart)
    /**
     * As with the tab icons, the active state of a toggle is its own drawable. A liked item shows
     * HeartActive and an unliked one shows Heart, and Bookmark and BookmarkActive pair up the same
     * way.
     */
    val HeartActive = TriptzBrandIcon(R.drawable.tz_brand_icon_heart_active)
    val Bookmark = TriptzBrandIcon(R.drawable.tz_brand_icon_bookmark)
    val BookmarkActive = TriptzBrandIcon(R.drawable.tz_brand_icon_bookmark_active)
    val Tag = TriptzBrandIcon(R.drawable.tz_brand_icon_tag)
    val Visibility = TriptzBrandIcon(R.drawable.tz_brand_icon_visibility)
    val Play = TriptzBrandIcon(R.drawable.tz_brand_icon_play)
    val Copy = TriptzBrandIcon(R.drawable.tz_brand_icon_copy)

    // 社交与账户
    val Members = TriptzBrandIcon(R.drawable.tz_brand_icon_members)
    val Invite = TriptzBrandIcon(R.drawable.tz_brand_icon_invite)
    val Chat = TriptzBrandIcon(R.drawable.tz_brand_icon_chat)
    val Comment = TriptzBrandIcon(R.drawable.tz_brand_icon_comment)
    val Notification = TriptzBrandIcon(R.drawable.tz_brand_icon_notification)
    val Share = TriptzBrandIcon(R.drawable.tz_brand_icon_share)
    val Send = TriptzBrandIcon(R.drawable.tz_brand_icon_send)
    val Camera = TriptzBrandIcon(R.drawable.tz_brand_icon_camera)
    val Order = TriptzBrandIcon(R.drawable.tz_brand_icon_order)
    val Ticket = TriptzBrandIcon(R.drawable.tz_brand_icon_ticket)
    val Membership = TriptzBrandIcon(R.drawable.tz_brand_icon_membership)
    val Wallet = TriptzBrandIcon(R.drawable.tz_brand_icon_wallet)
    val Card = TriptzBrandIcon(R.drawable.tz_brand_icon_card)
    val Refund = TriptzBrandIcon(R.drawable.tz_brand_icon_refund)
    val SupplyStation = TriptzBrandIcon(R.drawable.tz_brand_icon_supply_station)
    val Shield = TriptzBrandIcon(R.drawable.tz_brand_icon_shield)
    val Star = TriptzBrandIcon(R.drawable.tz_brand_icon_star)
    /**
     * StarAmber points at a different drawable from Star, so a caller that expects one particular
     * look must pick the matching property.
     */
    val StarAmber = TriptzBrandIcon(R.drawable.tz_brand_icon_star_amber)
    val Flag = TriptzBrandIcon(R.drawable.tz_brand_icon_flag)
    val Service = TriptzBrandIcon(R.drawable.tz_brand_icon_service)
    val Ai = TriptzBrandIcon(R.drawable.tz_brand_icon_ai)
    val Phone = TriptzBrandIcon(R.drawable.tz_brand_icon_phone)
    val Block = TriptzBrandIcon(R.drawable.tz_brand_icon_block)
    val Lock = TriptzBrandIcon(R.drawable.tz_brand_icon_lock)

    // 通用操作与提示
    val Back = TriptzBrandIcon(R.drawable.tz_brand_icon_back)
    /**
     * BackToTop is a drawable separate from Back, so the two can change independently when their
     * resource files are edited.
     */
    val BackToTop = TriptzBrandIcon(R.drawable.tz_brand_icon_back_to_top)
    val ChevronRight = TriptzBrandIcon(R.drawable.tz_brand_icon_chevron_right)
    val Close = TriptzBrandIcon(R.drawable.tz_brand_icon_close)
    val More = TriptzBrandIcon(R.drawable.tz_brand_icon_more)
    val Plus = TriptzBrandIcon(R.drawable.tz_brand_icon_plus)
    val Edit = TriptzBrandIcon(R.drawable.tz_brand_icon_edit)
    val Delete = TriptzBrandIcon(R.drawable.tz_brand_icon_delete)
    val Filter = TriptzBrandIcon(R.drawable.tz_brand_icon_filter)
    val Refresh = TriptzBrandIcon(R.drawable.tz_brand_icon_refresh)
    val Upload = TriptzBrandIcon(R.drawable.tz_brand_icon_upload)
    val Check = TriptzBrandIcon(R.drawable.tz_brand_icon_check)
    val Warning = TriptzBrandIcon(R.drawable.tz_brand_icon_warning)
    val Settings = TriptzBrandIcon(R.drawable.tz_brand_icon_settings)
    val Info = TriptzBrandIcon(R.drawable.tz_brand_icon_info)
    val Error = TriptzBrandIcon(R.drawable.tz_brand_icon_error)
    val Download = TriptzBrandIcon(R.drawable.tz_brand_icon_download)
    val Sort = TriptzBrandIcon(R.drawable.tz_brand_icon_sort)

    /**
     * The list all must stay below every property it names. Kotlin initializes object properties
     * top to bottom, so referring to one that is not yet initialized would put null into the list.
     * Its order is the order written here, grouped as above, so code that iterates it, such as an
     * icon gallery, sees the icons in that order. Declaring a new icon property does not add it to
     * this list unless its name is also written in here.
     */
    val all = listOf(
    Home, HomeSelected, Discover, Trip, TripSelected, Guide, GuideSelected, Profile, ProfileSelected, Publish, Search, Messages,
    Map, Route, Pin, Compass, Calendar, Itinerary, Transport, Hotel, Food, Backpack, Checklist,
    Archive, Budget, Bill, SplitBill, Clock, Article, Photo, Heart, HeartActive, Bookmark, BookmarkActive, Tag, Visibility, Play, Copy,
    Members, Invite, Chat, Comment, Notification, Share, Send, Camera, Order, Ticket, Membership, Wallet, Card, Refund, SupplyStation, Shield, Star, StarAmber, Flag, Service, Phone, Block, Lock,
    Back, BackToTop, ChevronRight, Close, More, Plus, Edit, Delete, Filter, Refresh, Upload, Check, Warning, Settings, Info, Error, Download, Sort
    )
}
