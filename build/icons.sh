#!/usr/bin/env bash
# Makes the placeholder icons (src/main/res/drawable/*.png, mdpi pixels = dp) from the table below with Debian's
# imagemagick (/usr/bin/convert) and a DejaVu font: one shape each in its own colour; "ring" draws it hollow (an
# off/outline state), "fill" solid. A word (icon-only buttons) is cut out of a solid shape, so it stays readable
# when a view tints the icon with one colour, and is drawn solid inside a ring. Run: bash build/icons.sh
set -euo pipefail
cd "$(dirname "$0")/../src/main/res/drawable"
F=/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf
# shape points on a 0..10 grid, scaled to the icon size
declare -A P=([hex]="0,5 2.5,1 7.5,1 10,5 7.5,9 2.5,9" [oct]="3,0 7,0 10,3 10,7 7,10 3,10 0,7 0,3"
  [diamond]="5,0 10,5 5,10 0,5" [triup]="5,0.5 10,9.5 0,9.5" [tridown]="0,0.5 10,0.5 5,9.5" [triright]="0.5,0 9.5,5 0.5,10")
draw() { # shape size inset: an imagemagick -draw primitive
  local s=$(($2 - 1)) i=$3 p
  case $1 in
    circle) echo "circle $((s / 2)),$((s / 2)) $((s / 2)),$i";;
    round) echo "roundrectangle $i,$i $((s - i)),$((s - i)) $(($2 / 4)),$(($2 / 4))";;
    square) echo "roundrectangle $i,$i $((s - i)),$((s - i)) 2,2";;
    pill) echo "roundrectangle $i,$(($2 / 5 + i)) $((s - i)),$((s - $2 / 5 - i)) $(($2 * 3 / 10)),$(($2 * 3 / 10))";;
    tall) echo "roundrectangle $(($2 / 4 + i)),$i $((s - $2 / 4 - i)),$((s - i)) $(($2 / 4)),$(($2 / 4))";;
    *) p=$(echo "${P[$1]}" | tr ' ' '\n' | awk -F, -v s=$s -v i=$i \
         '{x=$1*s/10; y=$2*s/10; x+=(x<s/2?i:-i); y+=(y<s/2?i:-i); printf "%.1f,%.1f ", x, y}'); echo "polygon $p";;
  esac
}
while read -r name size shape colour mode word; do
  if [ "$mode" = ring ]; then
    args=(-fill none -stroke "$colour" -strokewidth 2 -draw "$(draw $shape $size 1)" -stroke none)
  else
    args=(-fill "$colour" -draw "$(draw $shape $size 0)")
  fi
  if [ "$word" != - ]; then
    # the largest point size (at most a third of the icon) whose word fits the shape's width
    case $shape in circle|oct) max=$((size * 85 / 100));; *) max=$((size - 2));; esac
    for pt in 11 10 9 8 7 6; do
      [ $((pt * 3)) -le $size ] && [ "$(/usr/bin/convert -font $F -pointsize $pt label:"$word" -format %w info:)" -le $max ] && break
    done
    text=(-gravity center \( -background none -fill "$colour" -font $F -pointsize $pt label:"$word" \))
    [ "$mode" = ring ] && args+=("${text[@]}" -composite) || args+=("${text[@]}" -compose DstOut -composite)
  fi
  /usr/bin/convert -size ${size}x$size xc:none "${args[@]}" -define png:exclude-chunks=date,time PNG32:$name.png
done <<'EOF'
modern_ic_play_arrow_filled 32 circle #66BB6A fill Play
modern_ic_pause_filled 32 round #FFA726 fill Pause
modern_ic_skip_next_filled 32 hex #42A5F5 fill Next
modern_ic_skip_previous_filled 32 hex #AB47BC fill Prev
modern_ic_info 32 circle #90CAF9 ring Info
modern_ic_info_filled 32 circle #90CAF9 fill Info
modern_ic_notifications 32 oct #EF5350 ring Sub
modern_ic_notifications_filled 32 oct #EF5350 fill Sub✓
modern_ic_thumb_up 32 round #81C784 ring Like
modern_ic_thumb_up_filled 32 round #81C784 fill Liked
modern_ic_thumb_down 32 round #E57373 ring Dislike
modern_ic_thumb_down_filled 32 round #E57373 fill Dislike
modern_ic_chat 32 oct #4DD0E1 ring Chat
modern_ic_chat_filled 32 oct #4DD0E1 fill Chat
modern_ic_playlist_add 32 square #FFD54F ring +List
modern_ic_playlist_add_check 32 square #FFD54F fill Saved
modern_ic_share 32 hex #BA68C8 ring Share
modern_ic_share_filled 32 hex #BA68C8 fill Share
modern_ic_queue_music 32 round #A1887F ring Queue
modern_ic_queue_music_filled 32 round #A1887F fill Queue
modern_ic_closed_caption 32 square #FFF176 ring CC
modern_ic_closed_caption_filled 32 square #FFF176 fill CC
modern_ic_high_quality 32 round #4DB6AC ring HQ
modern_ic_high_quality_filled 32 round #4DB6AC fill HQ
modern_ic_speed 32 round #FF8A65 ring Speed
modern_ic_speed_filled 32 round #FF8A65 fill Speed
modern_ic_picture_in_picture 32 square #9575CD ring PiP
modern_ic_picture_in_picture_filled 32 square #9575CD fill PiP
modern_ic_dark_mode 32 circle #7986CB ring Dim
modern_ic_dark_mode_filled 32 circle #7986CB fill Dim
modern_ic_search 32 round #E0E0E0 ring Search
modern_ic_search_filled 32 round #E0E0E0 fill Search
modern_ic_timer 32 oct #F06292 ring Seek
modern_ic_timer_filled 32 oct #F06292 fill Seek
modern_ic_aspect_ratio 32 round #AED581 ring Zoom
modern_ic_aspect_ratio_filled 32 round #AED581 fill Zoom
modern_ic_screen_rotation 32 hex #FFB74D ring Rotate
modern_ic_screen_rotation_filled 32 hex #FFB74D fill Rotate
modern_ic_flip 32 square #4FC3F7 ring Flip
modern_ic_flip_filled 32 square #4FC3F7 fill Flip
modern_ic_volume_off 32 circle #B0BEC5 ring Mute
modern_ic_volume_off_filled 32 circle #B0BEC5 fill Mute
modern_ic_hd 32 oct #DCE775 ring AFR
modern_ic_hd_filled 32 oct #DCE775 fill AFR
modern_ic_sponsor_block 32 hex #E57373 ring Block
modern_ic_sponsor_block_filled 32 hex #E57373 fill Block
modern_ic_bar_chart 32 square #64B5F6 ring Stats
modern_ic_bar_chart_filled 32 square #64B5F6 fill Stats
modern_ic_next_frame 32 round #CE93D8 fill Frame
modern_ic_timestamps 32 round #80CBC4 fill Time
modern_ic_video_links 32 round #FFCC80 fill Links
modern_ic_more_vert 32 circle #BDBDBD fill More
modern_ic_swap_vert 32 round #80DEEA fill Sort
modern_ic_repeat_pause 32 circle #FFE082 fill Stop
modern_ic_repeat_off 32 circle #EF9A9A fill Close
modern_ic_repeat 32 circle #A5D6A7 fill All
modern_ic_repeat_one 32 circle #81D4FA fill One
modern_ic_repeat_list 32 circle #B39DDB fill List
modern_ic_shuffle 32 circle #F48FB1 fill Mix
modern_ic_replay 32 circle #BCAAA4 fill Rev
modern_ic_toggle_on 24 pill #66BB6A fill On
modern_ic_toggle_off 24 pill #9E9E9E ring Off
modern_ic_check 24 circle #42A5F5 fill -
modern_ic_check_box 24 square #42A5F5 fill -
modern_ic_check_box_outline_blank 24 square #9E9E9E ring -
modern_ic_chevron_right 24 triright #BDBDBD fill -
modern_ic_home 24 triup #EF5350 ring -
modern_ic_home_filled 24 triup #EF5350 fill -
modern_ic_smart_display 24 tall #FF7043 ring -
modern_ic_smart_display_filled 24 tall #FF7043 fill -
modern_ic_subscriptions 24 square #AB47BC ring -
modern_ic_subscriptions_filled 24 square #AB47BC fill -
modern_ic_history 24 circle #42A5F5 ring -
modern_ic_history_filled 24 circle #42A5F5 fill -
modern_ic_video_library 24 hex #26A69A ring -
modern_ic_video_library_filled 24 hex #26A69A fill -
modern_ic_playlist_play 24 triright #FFCA28 ring -
modern_ic_playlist_play_filled 24 triright #FFCA28 fill -
modern_ic_account_circle 24 round #8D6E63 ring -
modern_ic_account_circle_filled 24 round #8D6E63 fill -
modern_ic_settings 24 diamond #78909C ring -
modern_ic_settings_filled 24 diamond #78909C fill -
modern_ic_music_note 24 tridown #EC407A ring -
modern_ic_music_note_filled 24 tridown #EC407A fill -
modern_ic_sports_esports 24 pill #7E57C2 ring -
modern_ic_sports_esports_filled 24 pill #7E57C2 fill -
modern_ic_newspaper 24 square #BDBDBD ring -
modern_ic_newspaper_filled 24 square #BDBDBD fill -
modern_ic_sensors 24 oct #26C6DA ring -
modern_ic_sensors_filled 24 oct #26C6DA fill -
modern_ic_trophy 24 triup #FFD54F ring -
modern_ic_trophy_filled 24 triup #FFD54F fill -
modern_ic_movie 24 hex #5C6BC0 ring -
modern_ic_movie_filled 24 hex #5C6BC0 fill -
modern_ic_schedule 24 circle #9CCC65 ring -
modern_ic_schedule_filled 24 circle #9CCC65 fill -
modern_ic_visibility_off 24 diamond #B0BEC5 ring -
modern_ic_visibility_off_filled 24 diamond #B0BEC5 fill -
modern_ic_child_care 24 round #F48FB1 ring -
modern_ic_child_care_filled 24 round #F48FB1 fill -
modern_ic_block 24 oct #E53935 ring -
modern_ic_block_filled 24 oct #E53935 fill -
modern_ic_push_pin 24 tridown #FF8A65 ring -
modern_ic_push_pin_filled 24 tridown #FF8A65 fill -
modern_ic_add 24 diamond #66BB6A fill -
modern_ic_apps 24 square #29B6F6 fill -
modern_ic_cast 24 tridown #26A69A fill -
modern_ic_language 24 hex #FFA726 fill -
modern_ic_dashboard 24 round #7E57C2 fill -
modern_ic_60fps_select 24 oct #D4E157 fill -
modern_ic_play_circle 24 circle #66BB6A fill -
modern_ic_open_in_browser 24 square #5C6BC0 fill -
modern_ic_smartphone 24 tall #8D6E63 fill -
modern_ic_settings_backup_restore 24 triup #26C6DA fill -
browse_title_quick_toggles 24 pill #FFCA28 fill -
action_channel 32 circle #90CAF9 fill Chan
action_thumbs_up 32 round #81C784 ring Like
action_thumbs_up_on 32 round #81C784 fill Liked
action_thumbs_down 32 round #E57373 ring Dislike
action_thumbs_down_on 32 round #E57373 fill Dislike
action_subscribe 32 oct #FFB74D ring Sub
action_subscribe_on 32 oct #FFB74D fill Sub✓
action_playlist_add 32 square #FFD54F fill +List
action_video_stats 32 square #4DD0E1 fill Stats
settings_about 48 circle #90CAF9 fill -
settings_account 48 round #8D6E63 fill -
settings_afr 48 oct #D4E157 fill -
settings_app 48 square #29B6F6 fill -
settings_backup 48 triup #26C6DA fill -
settings_block 48 oct #E53935 fill -
settings_cast 48 tridown #26A69A fill -
settings_dearrow 48 diamond #80DEEA fill -
settings_language 48 hex #FFA726 fill -
settings_main_ui 48 round #7E57C2 fill -
settings_player 48 circle #66BB6A fill -
settings_search 48 circle #E0E0E0 fill -
settings_subtitles 48 square #FFF176 fill -
EOF
